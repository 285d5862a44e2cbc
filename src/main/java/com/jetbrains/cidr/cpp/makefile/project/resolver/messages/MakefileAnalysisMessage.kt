/*
 * Sealed base for analysis-stage messages; its subclasses must be in this package and module.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

sealed class MakefileAnalysisMessage(message: String) : MakefileResolverMessage(message)
