/*
 * Data class for a make target found during analysis; its message names the target, and equality
 * compares the target and both flags.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.jetbrains.cidr.cpp.makefile.MakefileBundle

data class BuildTarget(
  val target: String,
  val isPhony: Boolean = false,
  val isImplicit: Boolean = false,
) : MakefileAnalysisMessage(MakefileBundle.message("analysis.build.target.message", target))
