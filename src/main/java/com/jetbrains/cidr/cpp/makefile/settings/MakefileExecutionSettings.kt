/*
 * Holds the options for one Makefile run as passed to external-system execution, and as a data
 * class it gets value equality and `copy`. `default()` gives the baseline: no toolchain or
 * generator chosen, "all" and "clean" targets, the default analyzer and no extra switches.
 */
package com.jetbrains.cidr.cpp.makefile.settings

import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileProjectAnalyzer

data class MakefileExecutionSettings(
  val toolchainName: String?,
  val compDBGenerator: String?,
  val buildTarget: String,
  val cleanTarget: String,
  val analyzerType: MakefileProjectAnalyzer.Type,
  val switches: String
) : ExternalSystemExecutionSettings() {
  companion object {
    @JvmStatic
    fun default() = MakefileExecutionSettings(
      toolchainName = null,
      compDBGenerator = null,
      buildTarget = "all",
      cleanTarget = "clean",
      analyzerType = DEFAULT_ANALYZER_TYPE,
      switches = ""
    )
  }
}
