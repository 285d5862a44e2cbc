/*
 * Describes one Makefile target for the IDE's build-target interface, exposing its project name,
 * target name and configurations, with a fixed icon and never marked executable. The first
 * configuration serves as its default, which the companion comparator sorts by.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.jetbrains.cidr.execution.CidrBuildTarget
import icons.ClionMakefileIcons
import java.util.Comparator
import javax.swing.Icon
import kotlin.comparisons.nullsLast

/**
 * As a data class, equality and hashing cover all three fields, including the configuration list's
 * order.
 */
data class MakefileBuildTarget(
  private val projectName: String,
  private val name: String,
  private val configurations: List<MakefileBuildConfiguration>) : CidrBuildTarget<MakefileBuildConfiguration> {

  override fun getProjectName(): String {
    return projectName
  }

  override fun getName(): String {
    return name
  }

  override fun getBuildConfigurations(): List<MakefileBuildConfiguration> {
    return configurations
  }

  override fun getIcon(): Icon? {
    return ClionMakefileIcons.Makefile
  }

  override fun isExecutable(): Boolean {
    return false
  }

  /**
   * Returns null when the list is empty, so list order decides the default and the sort position.
   */
  fun defaultConfiguration(): MakefileBuildConfiguration? {
    return configurations.firstOrNull()
  }

  companion object {
    // Orders targets by their default configuration; targets without one come last.
    val COMPARATOR: Comparator<MakefileBuildTarget> =
      Comparator.comparing(MakefileBuildTarget::defaultConfiguration, nullsLast(MakefileBuildConfiguration.COMPARATOR))
  }
}
