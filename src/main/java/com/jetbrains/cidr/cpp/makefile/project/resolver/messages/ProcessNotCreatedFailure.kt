/*
 * Turns a process-creation exception into a critical analysis failure whose message shows the
 * failed command's executable path and working directory.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.intellij.execution.process.ProcessNotCreatedException
import com.jetbrains.cidr.cpp.makefile.MakefileBundle

internal data class ProcessNotCreatedFailure(val e: ProcessNotCreatedException) : CriticalAnalysisFailure(
    MakefileBundle.message("analysis.process.not.created.error.description", e.commandLine.exePath, e.commandLine.workDirectory), e
)
