/*
 * Critical analysis failure for scan-build; callers may pass a message, or a general one is used.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.jetbrains.cidr.cpp.makefile.MakefileBundle

internal class ScanBuildFailure(failureMessage: String = MakefileBundle.message("analysis.scan.build.failure.general.message"))
    : CriticalAnalysisFailure(failureMessage)
