/*
 * Marker for critical errors that also exposes their underlying cause.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

interface MakefileCriticalFailure : MakefileError {
  val cause: Throwable?
}
