/*
 * Base constructor error: the description is the message itself, and the details come from the
 * cause.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.intellij.util.ExceptionUtil

open class ConstructorError(message: String, val cause: Throwable? = null) :
  MakefileConstructorMessage(message),
  MakefileError {
  override val details: String?
    get() {
      // `getRootCause` walks down the cause chain, so details show the innermost message; with no
      // cause, details is null.
      val root = cause?.run { ExceptionUtil.getRootCause(this) }
      return root?.message
    }

  override val description: String
    get() = message
}
