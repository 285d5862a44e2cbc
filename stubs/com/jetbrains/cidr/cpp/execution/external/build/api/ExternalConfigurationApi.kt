// Stand-in of CLion for running the Makefile plug-in outside it: the extension API of custom build target tools.
package com.jetbrains.cidr.cpp.execution.external.build.api

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalConfigurationControl
import com.jetbrains.cidr.cpp.execution.external.build.runners.CLionExternalConfigurationRunner

abstract class AbstractExternalConfigurationType(override val id: String) : CLionExternalConfiguration.Type {
  override fun toString(): String = id
}

interface CLionExternalConfigurationProvider {
  val type: CLionExternalConfiguration.Type
  val runner: CLionExternalConfigurationRunner
  fun newControl(project: Project): CLionExternalConfigurationControl
  fun isSupported(project: Project): Boolean
}
