// Stand-in of CLion for running the Makefile plug-in outside it: paths in a toolchain environment (local paths here).
package com.jetbrains.cidr.cpp.io

import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths

interface CPPPathFactory {
  fun getPath(first: String, vararg more: String): Path
}

object CPPLocalPathFactory : CPPPathFactory {
  override fun getPath(first: String, vararg more: String): Path = Paths.get(first, *more)
}

fun CidrToolEnvironment.asPathFactory(): CPPPathFactory = CPPLocalPathFactory

fun CPPPathFactory.getPathOrNull(path: String): Path? =
  try {
    getPath(path)
  }
  catch (e: InvalidPathException) {
    null
  }
