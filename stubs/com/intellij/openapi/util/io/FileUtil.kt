// Stand-in of CLion for running the Makefile plug-in outside it: FileUtil and FileUtilRt.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  @JvmStatic
  fun isAncestor(ancestor: File, file: File, strict: Boolean): Boolean {
    val a = ancestor.toPath().toAbsolutePath().normalize()
    val f = file.toPath().toAbsolutePath().normalize()
    return f.startsWith(a) && !(strict && f == a)
  }
}

object FileUtilRt {
  @JvmStatic
  fun toSystemDependentName(path: String, separatorChar: Char): String =
    path.replace('/', separatorChar).replace('\\', separatorChar)

  @JvmStatic
  fun splitPath(path: String, separatorChar: Char): List<String> = path.split(separatorChar).filter { it.isNotEmpty() }
}
