// Stand-in of CLion for running the Makefile plug-in outside it: the run configurations CLion keeps per build target.
package com.jetbrains.cidr.cpp.execution.manager

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.compound.CidrCompoundConfigurationContext
import com.jetbrains.cidr.cpp.execution.compound.CidrCompoundRunConfiguration
import com.jetbrains.cidr.execution.BuildTargetData
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper
import com.jetbrains.cidr.execution.CidrBuildTarget
import java.util.function.Predicate

interface CLionRunConfigurationManagerHelper {
  fun getBuildHelper(project: Project): CidrBuildConfigurationHelper<out CidrBuildConfiguration, out CidrBuildTarget<*>>
  fun getRunConfigurationsFilter(): Predicate<RunnerAndConfigurationSettings>
  fun getConfigurationFactory(
    buildHelper: CidrBuildConfigurationHelper<out CidrBuildConfiguration, out CidrBuildTarget<*>>,
    buildTarget: CidrBuildTarget<*>,
  ): ConfigurationFactory
}

class CLionRunConfigurationManager(private val project: Project) {
  private val settings = ArrayList<RunnerAndConfigurationSettings>()
  private var selected: RunnerAndConfigurationSettings? = null

  val allSettings: List<RunnerAndConfigurationSettings>
    get() = synchronized(this) { settings.toList() }

  var selectedConfiguration: RunnerAndConfigurationSettings?
    get() = synchronized(this) { selected?.takeIf { it in settings } ?: settings.firstOrNull() }
    set(value) = synchronized(this) { selected = value }

  fun shouldGenerateConfigurations(): Boolean = true

  // Keeps one configuration per target among those the helper's filter claims; drops the claimed ones of gone targets.
  fun updateRunConfigurations(helper: CLionRunConfigurationManagerHelper) = synchronized(this) {
    val buildHelper = helper.getBuildHelper(project)
    val filter = helper.getRunConfigurationsFilter()
    val targets = buildHelper.getTargets()
    val wanted = targets.map { BuildTargetData(it.projectName, it.name) }.toSet()
    val claimed = settings.filter { filter.test(it) }
    settings.removeAll(claimed.filter { targetOf(it) !in wanted }.toSet())
    val present = claimed.mapNotNull { targetOf(it) }.toSet()
    for (target in targets) {
      val data = BuildTargetData(target.projectName, target.name)
      if (data in present) continue
      val configuration = helper.getConfigurationFactory(buildHelper, target).createTemplateConfiguration(project)
      val newSettings = RunnerAndConfigurationSettings(configuration)
      if (configuration is CidrCompoundRunConfiguration) {
        configuration.name = target.name
        configuration.buildTarget = data
        configuration.context = (CONTEXTS.extensionList + null).firstOrNull { context ->
          configuration.context = context
          filter.test(newSettings)
        }
      }
      if (filter.test(newSettings)) settings.add(newSettings)
    }
  }

  private fun targetOf(settings: RunnerAndConfigurationSettings): BuildTargetData? =
    (settings.configuration as? CidrCompoundRunConfiguration)?.buildTarget

  companion object {
    private val CONTEXTS = ExtensionPointName<CidrCompoundConfigurationContext>("com.intellij.cidr.compoundConfigurationContext")

    @JvmStatic fun getInstance(project: Project): CLionRunConfigurationManager =
      project.getService(CLionRunConfigurationManager::class.java)
  }
}
