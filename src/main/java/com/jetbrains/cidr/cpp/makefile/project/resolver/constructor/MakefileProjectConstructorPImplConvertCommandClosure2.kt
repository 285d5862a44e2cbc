package com.jetbrains.cidr.cpp.makefile.project.resolver.constructor

import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ConstructorError
import com.jetbrains.cidr.cpp.makefile.util.Either
import com.jetbrains.cidr.cpp.makefile.util.flatMap
import com.jetbrains.cidr.cpp.project.command.CPPCommandObject
import com.jetbrains.cidr.external.system.model.ExternalResolveConfiguration

internal class MakefileProjectConstructorPImplConvertCommandClosure2(
  private val impl: MakefileProjectConstructorPImpl,
  private val command: CompilationCommand
) : Function1<Either<ConstructorError, CPPCommandObject>, Either<ConstructorError, ExternalResolveConfiguration>> {
  override fun invoke(commandObjectOrError: Either<ConstructorError, CPPCommandObject>): Either<ConstructorError, ExternalResolveConfiguration> =
    commandObjectOrError.flatMap { commandObject ->
      impl.convertCommandObject(commandObject) { command.args }
    }
}
