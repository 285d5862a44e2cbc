package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

/** An analysis error passed on by the constructor. */
class ConstructorAnalysisError(message: String, cause: Throwable? = null) : ConstructorError(message, cause)
