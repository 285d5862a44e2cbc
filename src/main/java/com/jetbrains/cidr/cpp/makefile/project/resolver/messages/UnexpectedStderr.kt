/*
 * Analysis status for one unexpected standard-error line, which is embedded in a localized
 * message.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.jetbrains.cidr.cpp.makefile.MakefileBundle

internal class UnexpectedStderr(line: String) : AnalysisStatus(MakefileBundle.message("analysis.targets.unexpected.stderr", line))
