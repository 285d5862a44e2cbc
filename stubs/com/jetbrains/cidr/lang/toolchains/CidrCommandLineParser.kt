// Stand-in of CLion for running the Makefile plug-in outside it: splitting command lines and reading GCC/Clang arguments.
package com.jetbrains.cidr.lang.toolchains

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.util.concurrent.CompletableFuture

object CidrCompilerSwitches {
  enum class Format { POSIX }
}

object CidrSwitchBuilder {
  /** Splits [text] into arguments by POSIX shell quoting rules (quotes and backslashes; no expansions). */
  fun parseArgs(text: String, format: CidrCompilerSwitches.Format): List<String> {
    val args = mutableListOf<String>()
    val arg = StringBuilder()
    var inArg = false
    var i = 0
    while (i < text.length) {
      val c = text[i++]
      when (c) {
        ' ', '\t', '\n', '\r' -> if (inArg) { args += arg.toString(); arg.setLength(0); inArg = false }
        '\\' -> if (i == text.length) { arg.append(c); inArg = true } else text[i++].let { if (it != '\n') { arg.append(it); inArg = true } }
        '\'' -> {
          inArg = true
          val end = text.indexOf('\'', i).let { if (it < 0) text.length else it }
          arg.append(text, i, end)
          i = end + 1
        }
        '"' -> {
          inArg = true
          while (i < text.length && text[i] != '"') {
            val d = text[i++]
            if (d == '\\' && i < text.length && text[i] in "\"\\$`\n") text[i++].let { if (it != '\n') arg.append(it) }
            else arg.append(d)
          }
          i++
        }
        else -> { arg.append(c); inArg = true }
      }
    }
    if (inArg) args += arg.toString()
    return args
  }
}

data class CidrCommandLineOption(val type: Type, val name: String, val values: List<String>) {
  enum class Type { INPUT, OPTION }
}

class CidrCommandLineParserException(message: String) : Exception(message)

class CidrCommandLineParser private constructor() {
  /** Reads compiler [arguments] into options; the source inputs are the non-option arguments. */
  fun parse(compilerKind: OCCompilerKind, arguments: List<String>): CompletableFuture<List<CidrCommandLineOption>> {
    val options = mutableListOf<CidrCommandLineOption>()
    var i = 0
    while (i < arguments.size) {
      val arg = arguments[i++]
      options += when {
        arg == "-" || !arg.startsWith("-") && !arg.startsWith("@") -> CidrCommandLineOption(CidrCommandLineOption.Type.INPUT, "", listOf(arg))
        arg in SEPARATE_VALUE_OPTIONS -> {
          if (i == arguments.size) throw CidrCommandLineParserException("Missing value after option '$arg'")
          CidrCommandLineOption(CidrCommandLineOption.Type.OPTION, arg, listOf(arguments[i++]))
        }
        else -> CidrCommandLineOption(CidrCommandLineOption.Type.OPTION, arg, emptyList())
      }
    }
    return CompletableFuture.completedFuture(options)
  }

  companion object {
    private val INSTANCE = CidrCommandLineParser()

    /** GCC and Clang options whose value is the next argument. */
    private val SEPARATE_VALUE_OPTIONS = setOf(
      "-o", "-x", "-I", "-D", "-U", "-include", "-imacros", "-isystem", "-iquote", "-idirafter", "-iprefix",
      "-iwithprefix", "-iwithprefixbefore", "-isysroot", "-imultilib", "-iframework", "-include-pch", "-MF", "-MT",
      "-MQ", "-MJ", "-L", "-l", "-T", "-u", "-z", "-e", "-A", "-F", "-arch", "-target", "-framework", "-Xlinker",
      "-Xpreprocessor", "-Xassembler", "-Xclang", "-Xanalyzer", "-mllvm", "-aux-info", "-dumpbase", "-dumpdir",
      "--param", "--sysroot", "-serialize-diagnostics", "-ivfsoverlay", "-working-directory",
    )

    fun getParser(project: Project): CidrCommandLineParser = INSTANCE
  }
}
