/*
 * Finds the build configuration behind the selected run configuration when that configuration uses
 * the MkCompoundConfigurationContext. The same single configuration, or none, is offered for both
 * building and cleaning.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.execution.compound.CLionNativeAppRunConfiguration
import com.jetbrains.cidr.cpp.makefile.execution.run.MkCompoundConfigurationContext
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.CidrRunConfigurationUtil
import com.jetbrains.cidr.execution.build.CidrBuildConfigurationProvider

/**
 * Provides the build configuration of the selected Makefile run configuration.
 */
class MakefileBuildConfigurationProvider : CidrBuildConfigurationProvider {

  override fun getBuildableConfigurations(project: Project): List<CidrBuildConfiguration> = listOfNotNull(getSelectedBuildConfiguration(project))
  /**
   * Cleaning offers exactly the same configuration as building.
   */
  override fun getCleanableConfigurations(project: Project): List<CidrBuildConfiguration> = getBuildableConfigurations(project)

  private fun getSelectedBuildConfiguration(project: Project): MakefileBuildConfiguration? {
    val configuration = CidrRunConfigurationUtil.getSelectedRunConfiguration(project, CLionNativeAppRunConfiguration::class.java) ?: return null
    // A null context also fails this check, so only run configurations whose context id matches
    // are resolved.
    if (configuration.context?.id != "MkCompoundConfigurationContext") {
      return null
    }
    try {
      return MkCompoundConfigurationContext().getBuildConfiguration(configuration)
    } catch (ex: MkCompoundConfigurationContext.BuildConfigurationProblemException) {
      // A problem building the configuration means nothing is selected, so listOfNotNull returns
      // an empty list rather than raising the exception.
      return null
    }
  }
}
