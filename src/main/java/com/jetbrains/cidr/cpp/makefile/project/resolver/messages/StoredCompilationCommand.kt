/*
 * Analysis message for one stored compilation command; its text names the command's file, and
 * data-class equality compares the command.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.project.command.CPPCommandObject

internal data class StoredCompilationCommand(
    val command: CPPCommandObject
) : MakefileAnalysisMessage(MakefileBundle.message("analysis.stored.compilation.command.message", command.file))
