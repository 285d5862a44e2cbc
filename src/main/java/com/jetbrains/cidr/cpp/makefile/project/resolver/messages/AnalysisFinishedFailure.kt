/*
 * Singleton critical analysis failure, with text taken from the bundle when the object is
 * initialized.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.jetbrains.cidr.cpp.makefile.MakefileBundle

object AnalysisFinishedFailure :
  CriticalAnalysisFailure(MakefileBundle.message("analysis.finished.failure"))
