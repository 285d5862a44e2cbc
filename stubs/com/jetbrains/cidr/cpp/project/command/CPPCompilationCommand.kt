// Stand-in of CLion for running the Makefile plug-in outside it: compilation commands, parsed and turned into resolve configurations.
package com.jetbrains.cidr.cpp.project.command

import com.jetbrains.cidr.external.system.model.ExternalResolveConfiguration
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerResolver
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind
import java.io.File
import kotlin.coroutines.CoroutineContext

/** A compilation database entry: [arguments] (or else [command]) start with the compiler. */
data class CPPCompilationCommand(val directory: String, val file: String, val output: String?,
                                 val arguments: List<String>?, val command: String?)

/** A parsed command: absolute paths; [arguments] are the compiler's arguments, without the compiler. */
data class CPPCommandObject(val workingDirectory: File, val file: File, val compilerExecutable: File,
                            val compilerKind: OCCompilerKind, val arguments: List<String>)

sealed class CPPCommandParserResult {
  class SuccessCommandObject(val commandObject: CPPCommandObject) : CPPCommandParserResult()
  class CPPCommandParserFailure(val message: String) : CPPCommandParserResult()
}

/** Parses commands; the compiler kind is [compilerKind], or else recognised from the compiler executable. */
class CPPCompilationCommandParser(private val environment: CidrToolEnvironment, private val compilerKind: OCCompilerKind?,
                                  context: CoroutineContext) {
  fun parse(command: CPPCompilationCommand): CPPCommandParserResult {
    val args = command.arguments ?: command.command?.let { CidrSwitchBuilder.parseArgs(it, CidrCompilerSwitches.Format.POSIX) }
    if (args.isNullOrEmpty()) return CPPCommandParserResult.CPPCommandParserFailure("Empty compilation command for ${command.file}")
    val directory = File(command.directory).absoluteFile.normalize()
    val file = File(command.file).let { if (it.isAbsolute) it else File(directory, command.file) }.normalize()
    val compiler = args[0].let {
      when {
        it.contains('/') || it.contains(File.separatorChar) -> File(it).let { f -> if (f.isAbsolute) f else File(directory, it) }.normalize()
        else -> environment.findExecutable(it) ?: File(it)
      }
    }
    val kind = compilerKind ?: OCCompilerResolver.resolve(compiler.toPath(), environment)
    return CPPCommandParserResult.SuccessCommandObject(CPPCommandObject(directory, file, compiler, kind, args.drop(1)))
  }
}

class CPPCompilationCommandConverter(private val environment: CidrToolEnvironment, context: CoroutineContext) {
  class UnresolvedCompilerException(message: String) : Exception(message)

  /** The resolve configuration of the command's source file: switches are the arguments but the file, -c and -o. */
  fun convert(command: CPPCommandObject): ExternalResolveConfiguration {
    if (command.compilerKind == UnknownCompilerKind) {
      throw UnresolvedCompilerException("Cannot recognise the compiler ${command.compilerExecutable}")
    }
    val switches = mutableListOf<String>()
    val args = command.arguments
    var i = 0
    while (i < args.size) {
      val arg = args[i++]
      when {
        arg == "-c" -> {}
        arg == "-o" -> i++
        arg.startsWith("-o") -> {}
        !arg.startsWith("-") && File(arg).let { if (it.isAbsolute) it else File(command.workingDirectory, arg) }.normalize() == command.file -> {}
        else -> switches += arg
      }
    }
    return ExternalResolveConfiguration(command.file.path, command.file.name, command.file, language(command), command.compilerKind,
                                        command.compilerExecutable, switches, command.workingDirectory)
  }

  // "C" or "C++": from the last -x, else from the extension (a C++ driver compiles .c files as C++)
  private fun language(command: CPPCommandObject): String {
    var x: String? = null
    command.arguments.forEachIndexed { i, arg ->
      if (arg == "-x") x = command.arguments.getOrNull(i + 1) else if (arg.startsWith("-x")) x = arg.substring(2)
    }
    when {
      x == null || x == "none" -> {}
      x!!.startsWith("c++") || x!!.startsWith("objective-c++") -> return "C++"
      x!!.startsWith("c") || x!!.startsWith("objective-c") -> return "C"
    }
    val cExtension = command.file.extension in setOf("c", "h", "i")
    return if (cExtension && !command.compilerExecutable.name.contains("++")) "C" else "C++"
  }
}
