/*
 * Status message whose bundle text is formatted with the success flag as its argument.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.jetbrains.cidr.cpp.makefile.MakefileBundle

class AnalysisFinishedStatus(isSuccess: Boolean) :
  AnalysisStatus(MakefileBundle.message("analysis.finished.status", isSuccess))
