/*
 * An analysis error that also counts as a warning and keeps the target name.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.intellij.openapi.util.NlsSafe

class NoRuleToMakeTarget(@NlsSafe message: String, @NlsSafe val target: String) : AnalysisError(message), MkWarningMessage
