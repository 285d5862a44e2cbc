/*
 * Singleton critical analysis failure; its bundle text is resolved once, when the object is first
 * initialized.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.jetbrains.cidr.cpp.makefile.MakefileBundle

object AnalysisFinishedNothingFoundFailure :
  CriticalAnalysisFailure(MakefileBundle.message("analysis.finished.nothing.found.failure"))
