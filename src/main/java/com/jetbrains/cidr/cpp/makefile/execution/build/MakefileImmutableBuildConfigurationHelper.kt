/*
 * Returns the list passed at construction from every getTargets call, so the helper works over a
 * fixed set of Makefile targets.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.openapi.project.Project

class MakefileImmutableBuildConfigurationHelper(
    project: Project, private val targets: List<MakefileBuildTarget>
) : MakefileBuildConfigurationHelper(project) {
  override fun getTargets(): List<MakefileBuildTarget> = targets
}
