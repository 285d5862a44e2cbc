/*
 * Final warning-level analysis message whose description is the message text and whose details are
 * always null.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

class AnalysisWarningMessage(message: String) :
  MakefileAnalysisMessage(message), MakefileError, MkWarningMessage
{
  override val description: String get() = this.message
  override val details: String? get() = null
}
