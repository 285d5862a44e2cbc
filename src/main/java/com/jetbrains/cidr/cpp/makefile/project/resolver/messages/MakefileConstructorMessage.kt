/*
 * Sealed base for constructor-stage messages, plus converters that move analysis errors and
 * statuses into this stage.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

sealed class MakefileConstructorMessage(message: String) : MakefileResolverMessage(message)

fun AnalysisError.toConstructorError(): ConstructorError {
  /**
   * Criticality carries through: a critical failure maps to the critical variant; both keep the
   * message and cause.
   */
  return if (this is MakefileCriticalFailure)
    CriticalConstructorAnalysisError(message, cause)
  else ConstructorAnalysisError(message, cause)
}

/**
 * Keeps the original status so callers can still reach it.
 */
fun AnalysisStatus.toConstructorStatus(): ConstructorStatus {
  return ConstructorAnalysisStatus(message, this)
}
