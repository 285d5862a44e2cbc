/*
 * Registers the MAKE configuration type with the external build framework, pairing it with a
 * runner and a per-project control, and limits support to projects that MakefileUtil recognizes as
 * Makefile projects.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalConfigurationControl
import com.jetbrains.cidr.cpp.execution.external.build.api.CLionExternalConfigurationProvider
import com.jetbrains.cidr.cpp.execution.external.build.runners.CLionExternalConfigurationRunner
import com.jetbrains.cidr.cpp.makefile.MakefileUtil
import com.jetbrains.cidr.cpp.makefile.execution.build.runners.MakefileExternalConfigurationRunner

class MakefileExternalConfigurationProvider : CLionExternalConfigurationProvider {
  override val type: CLionExternalConfiguration.Type = MakefileExternalConfiguration.Type
  /**
   * The runner is created once per provider instance and reused, while newControl builds a new
   * control on each call.
   */
  override val runner: CLionExternalConfigurationRunner = MakefileExternalConfigurationRunner()

  override fun newControl(project: Project): CLionExternalConfigurationControl = MakefileExternalConfigurationControl(project)
  override fun isSupported(project: Project) = MakefileUtil.isMakefileProject(project)
}
