package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

/** A critical analysis failure passed on by the constructor: it fails the load. */
class CriticalConstructorAnalysisError(message: String, cause: Throwable? = null) :
  ConstructorError(message, cause), MakefileCriticalFailure {
  override val details: String?
    get() = super.details ?: description
}
