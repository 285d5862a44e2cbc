/*
 * Gives the CIDR helper its targets from the project's MakefileWorkspace and turns off editing of
 * build configurations.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.MakefileWorkspace
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper

open class MakefileBuildConfigurationHelper(private val project: Project)
  : CidrBuildConfigurationHelper<MakefileBuildConfiguration, MakefileBuildTarget>() {
  /**
   * The targets are read from the workspace on every call, not cached here.
   */
  override fun getTargets(): List<MakefileBuildTarget> = MakefileWorkspace.getInstance(project).targets

  override fun allowEditBuildConfiguration(): Boolean = false
}
