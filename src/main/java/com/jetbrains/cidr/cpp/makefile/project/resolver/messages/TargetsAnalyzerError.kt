/*
 * Analysis error for an optional throwable; a null throwable or null message falls back to a
 * general text.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.jetbrains.cidr.cpp.makefile.MakefileBundle

internal class TargetsAnalyzerError(error: Throwable?) : AnalysisError(
    error?.message ?: MakefileBundle.message("build.targets.analysis.stage.failure.general.message"), error)
