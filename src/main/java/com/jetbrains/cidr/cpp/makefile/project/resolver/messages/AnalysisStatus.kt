/*
 * Sealed base for analysis status messages, so its subclasses must be in this package and module.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

sealed class AnalysisStatus(message: String) : MakefileAnalysisMessage(message), MakefileStatusMessage
