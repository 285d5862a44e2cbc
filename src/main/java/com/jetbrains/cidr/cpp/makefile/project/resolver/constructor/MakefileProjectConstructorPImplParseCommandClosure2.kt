package com.jetbrains.cidr.cpp.makefile.project.resolver.constructor

import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CommandParseError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ConstructorError
import com.jetbrains.cidr.cpp.makefile.util.Either
import com.jetbrains.cidr.cpp.makefile.util.flatMap
import com.jetbrains.cidr.cpp.makefile.util.left
import com.jetbrains.cidr.cpp.makefile.util.right
import com.jetbrains.cidr.cpp.project.command.CPPCommandObject
import com.jetbrains.cidr.cpp.project.command.CPPCommandParserResult
import com.jetbrains.cidr.cpp.project.command.CPPCompilationCommand

internal class MakefileProjectConstructorPImplParseCommandClosure2(
  private val impl: MakefileProjectConstructorPImpl
) : Function1<Either<ConstructorError, CPPCompilationCommand>, Either<ConstructorError, CPPCommandObject>> {
  override fun invoke(cppCommands: Either<ConstructorError, CPPCompilationCommand>): Either<ConstructorError, CPPCommandObject> =
    cppCommands.flatMap { cppCommand ->
      when (val parserResult = impl.cppCommandParser.parse(cppCommand)) {
        is CPPCommandParserResult.SuccessCommandObject -> {
          val commandObject = parserResult.commandObject
          impl.resolverState.commandsMerger.onCommandParsed(commandObject)
          right(commandObject)
        }
        is CPPCommandParserResult.CPPCommandParserFailure -> {
          left(CommandParseError(parserResult))
        }
      }
    }
}
