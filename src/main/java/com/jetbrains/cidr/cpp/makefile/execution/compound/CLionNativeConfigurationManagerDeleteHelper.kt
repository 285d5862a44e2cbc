/*
 * Gives the run configuration manager a helper for native app configurations. The helper reports
 * no build targets. Its filter selects only CLionNativeAppRunConfiguration settings whose context
 * is null. A new CLionNativeAppRunConfigurationType serves as the factory, so the manager's target
 * handling and its filter both deal only with this configuration class.
 */
package com.jetbrains.cidr.cpp.makefile.execution.compound

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.manager.CLionRunConfigurationManagerHelper
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper
import com.jetbrains.cidr.execution.CidrBuildTarget
import java.util.function.Predicate

class CLionNativeConfigurationManagerDeleteHelper : CLionRunConfigurationManagerHelper {
  override fun getBuildHelper(project: Project): CidrBuildConfigurationHelper<out CidrBuildConfiguration, out CidrBuildTarget<*>> {
    return object : CidrBuildConfigurationHelper<CidrBuildConfiguration, CidrBuildTarget<CidrBuildConfiguration>>() {
      /**
       * An empty list means this helper offers the manager no build targets to pair with
       * configurations.
       */
      override fun getTargets(): List<CidrBuildTarget<CidrBuildConfiguration>> = listOf()
    }
  }

  override fun getRunConfigurationsFilter(): Predicate<RunnerAndConfigurationSettings> {
    return Predicate { input ->
      val configuration: RunConfiguration = input.configuration
      // Settings of any other configuration class never match, whatever their context.
      if (configuration !is CLionNativeAppRunConfiguration) return@Predicate false
      // Only configurations with no context attached match; one that has a context set is left
      // out.
      return@Predicate configuration.context == null
    }
  }

  /**
   * Ignores both arguments and builds a new type instance on every call; the type doubles as its
   * own factory.
   */
  override fun getConfigurationFactory(buildHelper: CidrBuildConfigurationHelper<out CidrBuildConfiguration, out CidrBuildTarget<*>>, buildTarget: CidrBuildTarget<*>): ConfigurationFactory = CLionNativeAppRunConfigurationType()

}
