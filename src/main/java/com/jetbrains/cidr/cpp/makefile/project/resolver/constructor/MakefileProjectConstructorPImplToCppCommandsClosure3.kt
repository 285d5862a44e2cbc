package com.jetbrains.cidr.cpp.makefile.project.resolver.constructor

import com.jetbrains.cidr.cpp.io.asPathFactory
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AssemblyFileIgnored
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ConstructorError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.NoInputFileError
import com.jetbrains.cidr.cpp.makefile.util.Either
import com.jetbrains.cidr.cpp.makefile.util.left
import com.jetbrains.cidr.cpp.makefile.util.right
import com.jetbrains.cidr.cpp.makefile.util.command.MkCppCompilationCommand
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.project.command.CPPCompilationCommand
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

import java.nio.file.Path

internal class MakefileProjectConstructorPImplToCppCommandsClosure3(
  private val command: CompilationCommand,
  private val inputs: List<MkParsedArg>,
  private val environment: CidrToolEnvironment
) {

  // Restricted calls on the sequence scope are only allowed inside an extension lambda on that scope
  internal val body: suspend SequenceScope<Either<ConstructorError, CPPCompilationCommand>>.() -> Unit = {
    val assemblyFiles = inputs.filter { it.isAssemblyFile }
    val sourceFiles = inputs.filter { it.isKnownFileType }

    yieldAll(
      assemblyFiles.asSequence()
        .map(MakefileProjectConstructorPImplToCppCommandsClosure3x1)
        .map { assemblyFile ->
          val pathFactory = environment.asPathFactory()

          val environmentFileAbsoluteOrRelative: Path = pathFactory.getPath(assemblyFile).normalize()

          val environmentFile = if (environmentFileAbsoluteOrRelative.isAbsolute)
            environmentFileAbsoluteOrRelative
          else pathFactory.getPath(command.directory.value, assemblyFile).normalize()

          AssemblyFileIgnored(environmentFile)
        }
        .map(::left)
    )

    yieldAll(
      sourceFiles.asSequence()
        .map { sourceFile ->
          // Drop the other input files, keep every other argument
          val filteredArgs = command.args.filter { it !in inputs || it == sourceFile }

          MkCppCompilationCommand(
            command.directory.value,
            sourceFile.value,
            filteredArgs
          )
        }
        .map(::right)
    )

    if (assemblyFiles.isEmpty() && sourceFiles.isEmpty()) {
      yield(left(NoInputFileError(command.args)))
    }
  }
}
