/*
 * An analysis error reporting that make exited with the given code.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.jetbrains.cidr.cpp.makefile.MakefileBundle

class MakeExecutionError(exitCode: Int) : AnalysisError(MakefileBundle.message("analysis.make.execution.exit.code.error", exitCode))
