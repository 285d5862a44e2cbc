package com.jetbrains.cidr.cpp.makefile.project.resolver.constructor

import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ConstructorError
import com.jetbrains.cidr.cpp.makefile.util.Either
import com.jetbrains.cidr.cpp.makefile.util.getOrHandle
import com.jetbrains.cidr.external.system.model.ExternalResolveConfiguration

internal class MakefileProjectConstructorPImplAppendCompilationCommandClosure2(
  private val impl: MakefileProjectConstructorPImpl
) : Function1<Either<ConstructorError, ExternalResolveConfiguration>, ConstructorError?> {
  override fun invoke(configurationOrError: Either<ConstructorError, ExternalResolveConfiguration>): ConstructorError? =
    configurationOrError.swap().getOrHandle { configuration ->
      with(impl) {
        moduleBuilder += configuration
      }
      null
    }
}
