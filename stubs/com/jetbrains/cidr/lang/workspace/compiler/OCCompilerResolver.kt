// Stand-in of CLion for running the Makefile plug-in outside it: compiler kinds, recognised by the executable's name.
package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.nio.file.Path

open class OCCompilerKind(val name: String) {
  override fun toString(): String = name

  companion object {
    @JvmField val GCC = OCCompilerKind("GCC")
    @JvmField val CLANG = OCCompilerKind("Clang")

    fun byName(name: String): OCCompilerKind = listOf(GCC, CLANG).firstOrNull { it.name == name } ?: UnknownCompilerKind
  }
}

object UnknownCompilerKind : OCCompilerKind("Unknown")

interface OCCompilerResolver {
  fun resolveOrNull(compilerExecutable: Path, environment: CidrToolEnvironment): OCCompilerKind?

  companion object : OCCompilerResolver {
    // gcc, g++, cc, c++, clang, clang++ with an optional target prefix (x86_64-linux-gnu-) and version suffix (-12)
    private val COMPILER_NAME = Regex("""(?:.+-)?(gcc|g\+\+|cc|c\+\+|clang|clang\+\+)(?:-[0-9][0-9.]*)?""")

    /** Recognises the compiler by its name, or by the name of the file it links to (found on PATH when not absolute). */
    override fun resolveOrNull(compilerExecutable: Path, environment: CidrToolEnvironment): OCCompilerKind? {
      val name = compilerExecutable.fileName?.toString() ?: return null
      val file = if (compilerExecutable.isAbsolute) compilerExecutable.toFile() else environment.findExecutable(compilerExecutable.toString())
      val realName = file?.takeIf { it.exists() }?.canonicalFile?.name
      return realName?.let(::kindOf) ?: kindOf(name)
    }

    fun resolve(compilerExecutable: Path, environment: CidrToolEnvironment): OCCompilerKind =
      resolveOrNull(compilerExecutable, environment) ?: UnknownCompilerKind

    private fun kindOf(fileName: String): OCCompilerKind? {
      val match = COMPILER_NAME.matchEntire(fileName.removeSuffix(".exe")) ?: return null
      return if (match.groupValues[1].startsWith("clang")) OCCompilerKind.CLANG else OCCompilerKind.GCC
    }
  }
}
