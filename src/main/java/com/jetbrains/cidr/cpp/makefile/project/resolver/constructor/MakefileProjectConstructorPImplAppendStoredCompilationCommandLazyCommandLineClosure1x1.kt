package com.jetbrains.cidr.cpp.makefile.project.resolver.constructor

import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.project.command.CPPCommandObject

internal class MakefileProjectConstructorPImplAppendStoredCompilationCommandLazyCommandLineClosure1x1(
  private val command: CPPCommandObject
) : Function0<List<MkParsedArg>> {
  override fun invoke(): List<MkParsedArg> =
    listOf(
      MkParsedArg(command.compilerExecutable.path),
      *command.arguments.map { MkParsedArg(it) }.toTypedArray()
    )
}
