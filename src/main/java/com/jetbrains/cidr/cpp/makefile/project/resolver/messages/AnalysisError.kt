/*
 * General analysis error that can carry an optional exception as its cause.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.intellij.util.ExceptionUtil

open class AnalysisError(
    message: String,
    val cause: Throwable? = null,
) : MakefileAnalysisMessage(message), MakefileError {
  /**
   * Gives the message of the innermost cause, or null if there is no cause or it has no message.
   */
  override val details: String? get() = cause?.let { ExceptionUtil.getRootCause(it)?.message }
  override val description: String get() = this.message
}
