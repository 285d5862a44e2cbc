// Stand-in of CLion for running the Makefile plug-in outside it: build configurations, target ids, the selected run configuration.
package com.jetbrains.cidr.execution

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.manager.CLionRunConfigurationManager

interface CidrBuildConfiguration {
  val name: String
}

data class BuildTargetData(val projectName: String, val targetName: String)

object CidrRunConfigurationUtil {
  @JvmStatic
  fun <T : RunConfiguration> getSelectedRunConfiguration(project: Project, cls: Class<T>): T? {
    val configuration = CLionRunConfigurationManager.getInstance(project).selectedConfiguration?.configuration
    return if (cls.isInstance(configuration)) cls.cast(configuration) else null
  }
}
