/*
 * Runs clean tasks by handing make a fixed list of targets read once from the project's Makefile
 * settings, while keeping the toolchain of the configuration the task carries. The base runner
 * builds the context, console and process from these hooks, so the substituted targets decide both
 * what make runs and what label the task shows.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build.runners

import com.intellij.openapi.project.Project
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.cidr.CidrExecutionBundle
import com.jetbrains.cidr.cpp.execution.build.CLionBuildUtil
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.MakefileWorkspace
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettingsFacade
import com.jetbrains.cidr.execution.build.CidrBuildTaskType
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTask

internal class CleanTaskRunner(project: Project) : MakefileBuildTaskRunner<CidrCleanTask>() {
  private val cleanTargets: List<String>

  init {
    val settingsFacade = MakefileSettingsFacade(project, MakefileWorkspace.getInstance(project).projectPath.toString())
    // Without a configured clean target, the literal "clean" is used.
    val cleanTarget = settingsFacade.cleanTarget ?: "clean"
    // Split like a command line, so a setting of "clean distclean" gives two separate make
    // targets; the list is fixed when the runner is constructed.
    cleanTargets = ParametersListUtil.parse(cleanTarget)
  }

  /**
   * The task's configuration must be a MakefileBuildConfiguration or the cast throws; only its
   * toolchain name is kept, and a new object is built on each call.
   */
  override fun buildConfiguration(task: CidrCleanTask) = MakefileBuildConfiguration(
    cleanTargets,
    (task.buildConfiguration as MakefileBuildConfiguration).toolchainName,
  )

  override fun taskType(task: CidrCleanTask): CidrBuildTaskType {
    return CidrBuildTaskType.CLEAN
  }

  override fun taskName(task: CidrCleanTask): String {
    val targetName = shortenTargetDisplayName(buildConfiguration(task).name)
    // A null shortened name selects the message that has no target in it.
    return if (targetName == null) {
      MakefileBundle.message("clean.task.name.empty.target")
    }
    else {
      MakefileBundle.message("clean.task.name", targetName)
    }
  }

  override fun taskDescription(task: CidrCleanTask): String {
    val targetName = shortenTargetDisplayName(buildConfiguration(task).name)
    return CLionBuildUtil.buildDescription(null, CidrExecutionBundle.message("build.clean"), targetName, null)
  }

  override fun taskProgressName(task: CidrCleanTask) = CidrExecutionBundle.message("build.clean.progress")
}
