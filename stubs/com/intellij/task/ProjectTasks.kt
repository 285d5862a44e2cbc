// Stand-in of CLion for running the Makefile plug-in outside it: project tasks and the task manager that runs them.
package com.intellij.task

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

interface ProjectTask

open class ProjectTaskContext(val sessionId: Any? = null)

class ProjectModelBuildTask<T>(val buildableElement: T, val isIncrementalBuild: Boolean) : ProjectTask

class ProjectTaskList(tasks: Collection<ProjectTask> = emptyList()) : ArrayList<ProjectTask>(tasks), ProjectTask

abstract class ProjectTaskRunner {
  interface Result {
    val isAborted: Boolean
    fun hasErrors(): Boolean
  }

  open fun canRun(projectTask: ProjectTask): Boolean = false
  open fun canRun(project: Project, projectTask: ProjectTask): Boolean = canRun(projectTask)
  abstract fun run(project: Project, context: ProjectTaskContext, vararg tasks: ProjectTask): Promise<Result>
}

object TaskRunnerResults {
  private class R(override val isAborted: Boolean, private val errors: Boolean, private val label: String) : ProjectTaskRunner.Result {
    override fun hasErrors() = errors
    override fun toString() = label
  }

  @JvmField val SUCCESS: ProjectTaskRunner.Result = R(false, false, "SUCCESS")
  @JvmField val FAILURE: ProjectTaskRunner.Result = R(false, true, "FAILURE")
  @JvmField val ABORTED: ProjectTaskRunner.Result = R(true, false, "ABORTED")
}

class ProjectTaskManager(private val project: Project) {

  fun createBuildTask(isIncrementalBuild: Boolean, vararg buildableElements: Any): ProjectTask =
    if (buildableElements.size == 1) ProjectModelBuildTask(buildableElements[0], isIncrementalBuild)
    else ProjectTaskList(buildableElements.map { ProjectModelBuildTask(it, isIncrementalBuild) })

  // The first registered runner that can run every task runs them; none: aborted.
  fun run(task: ProjectTask): Promise<ProjectTaskRunner.Result> {
    val tasks = if (task is ProjectTaskList) task.toList() else listOf(task)
    val runner = RUNNERS.extensionList.firstOrNull { r -> tasks.all { r.canRun(project, it) } }
      ?: return Promises.resolvedPromise(TaskRunnerResults.ABORTED)
    return runner.run(project, ProjectTaskContext(), *tasks.toTypedArray())
  }

  companion object {
    private val RUNNERS = ExtensionPointName<ProjectTaskRunner>("com.intellij.projectTaskRunner")

    /**
     * Each call makes a new manager here, while in IntelliJ this returns the project's single
     * service instance.
     */
    @JvmStatic fun getInstance(project: Project): ProjectTaskManager = ProjectTaskManager(project)
  }
}
