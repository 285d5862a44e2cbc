/*
 * Informational analysis message: its description is the message text, its details are always
 * null, and subclasses cannot change either.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

open class AnalysisInfoMessage(message: String) :
  MakefileAnalysisMessage(message), MakefileError, MkInfoMessage
{
  final override val description: String get() = this.message
  final override val details: String? get() = null
}
