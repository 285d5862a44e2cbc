/*
 * Connects Makefile builds and cleans to the platform's project task system: canRun and run both
 * choose a per-task runner from the task's kind and configuration type, and run then hands the
 * task to that runner.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build.runners

import com.intellij.openapi.project.Project
import com.intellij.task.ProjectModelBuildTask
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTask
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

/** Runs the build and clean tasks of Makefile build configurations, each through its runner. */
class MakefileProjectTaskRunner : ProjectTaskRunner() {
  /**
   * Creates a new runner on each call. A build task for a Makefile configuration gets a build
   * runner, and a clean task for one gets a clean runner bound to the project; any other task gets
   * null.
   */
  internal fun runnerForTask(task: ProjectTask, project: Project): MakefileBuildTaskRunner<*>? = when {
    task is ProjectModelBuildTask<*> && task.buildableElement is MakefileBuildConfiguration -> BuildTaskRunner()
    task is CidrCleanTask && task.buildConfiguration is MakefileBuildConfiguration -> CleanTaskRunner(project)
    else -> null
  }

  override fun canRun(project: Project, projectTask: ProjectTask): Boolean = runnerForTask(projectTask, project) != null

  override fun run(project: Project, context: ProjectTaskContext, vararg tasks: ProjectTask): Promise<Result> {
    // Handles exactly one task per call; zero or several tasks resolve at once as aborted, without
    // running anything.
    val task = tasks.singleOrNull() ?: return Promises.resolvedPromise(TaskRunnerResults.ABORTED)
    val runner = runnerForTask(task, project) ?: return Promises.resolvedPromise(TaskRunnerResults.ABORTED)
    // Uses the context's session id, or a new object when the context has none.
    return runner.executeTask(project, task, context.sessionId ?: Any(), context)
  }
}
