/*
 * Holds a named target of a project with its build configurations, and converts it, configurations
 * included, into a MakefileBuildTarget.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api

import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildTarget

class MkTargetData(
  val name: String,
  val projectName: String,
  val configurations: List<MkConfigurationData>
) {
  fun asBuildTarget() = MakefileBuildTarget(projectName, name, configurations.map { it.asBuildConfiguration() })

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as MkTargetData

    if (name != other.name) return false
    if (projectName != other.projectName) return false
    // List equality compares configurations pairwise and in order through
    // MkConfigurationData.equals, so configurations that differ only in category still count as
    // equal.
    if (configurations != other.configurations) return false

    return true
  }

  override fun hashCode(): Int {
    var result = name.hashCode()
    result = 31 * result + projectName.hashCode()
    result = 31 * result + configurations.hashCode()
    return result
  }
}
