/*
 * Supplies the wording the shared Makefile task runner shows for a build task (its name,
 * description and progress text), with long target lists shortened for display.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build.runners

import com.intellij.task.ProjectModelBuildTask
import com.jetbrains.cidr.cpp.execution.build.CLionBuildUtil
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration
import com.jetbrains.cidr.execution.build.CidrBuildTaskType

private const val MAX_TARGET_DISPLAY_LENGTH = 40

/** Targets as shown in task names: null when there are none, cut short when long. */
internal fun shortenTargetDisplayName(targets: String): String? = when {
  // A blank name, such as that of a configuration with no targets, yields null, and callers then
  // use the wording for an empty target.
  targets.isBlank() -> null
  // Keeps the result within the limit. For example, a 50-character list becomes its first 39
  // characters plus "…", which is 40 characters in all.
  targets.length > MAX_TARGET_DISPLAY_LENGTH -> targets.take(MAX_TARGET_DISPLAY_LENGTH - 1) + "…"
  else -> targets
}

internal class BuildTaskRunner : MakefileBuildTaskRunner<ProjectModelBuildTask<*>>() {
  /**
   * The cast holds because runnerForTask picks this runner only for tasks whose buildable element
   * is a Makefile configuration.
   */
  override fun buildConfiguration(task: ProjectModelBuildTask<*>) = task.buildableElement as MakefileBuildConfiguration

  override fun taskType(task: ProjectModelBuildTask<*>): CidrBuildTaskType = CidrBuildTaskType.BUILD

  override fun taskName(task: ProjectModelBuildTask<*>): String {
    val targetName = shortenTargetDisplayName(buildConfiguration(task).name)
    return if (targetName == null) MakefileBundle.message("build.task.name.empty.target")
    else MakefileBundle.message("build.task.name", targetName)
  }

  override fun taskDescription(task: ProjectModelBuildTask<*>): String {
    val targetName = shortenTargetDisplayName(buildConfiguration(task).name)
    // Only the action word and the shortened targets go into the description; the other parts are
    // passed as null.
    return CLionBuildUtil.buildDescription(null, MakefileBundle.message("build.task.action"), targetName, null)
  }

  override fun taskProgressName(task: ProjectModelBuildTask<*>) = MakefileBundle.message("build.task.progress")
}
