package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

/** A failure of the constructor itself that fails the load. */
open class CriticalConstructorFailure(message: String, cause: Throwable? = null) :
  ConstructorError(message, cause), MakefileCriticalFailure
