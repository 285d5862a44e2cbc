/*
 * Runs an external CLion build configuration of the Makefile type by turning it into an ordinary
 * project build task and passing that to the runner MakefileProjectTaskRunner picks for it. The
 * configuration is checked before anything else; a CLion external task context is rebuilt with the
 * current session id, and when no runner matches the result is an aborted run rather than an
 * error.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build.runners

import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskManager
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.runners.CLionAbstractExternalConfigurationRunner
import com.jetbrains.cidr.cpp.execution.external.build.runners.CLionExternalProjectTaskContext
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileExternalConfiguration
import com.jetbrains.cidr.execution.build.CidrBuildEvent
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

internal class MakefileExternalConfigurationRunner : CLionAbstractExternalConfigurationRunner() {
  private val type: CLionExternalConfiguration.Type = MakefileExternalConfiguration.Type

  override fun getType(): CLionExternalConfiguration.Type = type

  override fun run(
    project: Project,
    configuration: CLionExternalConfiguration,
    sessionId: Any,
    buildEvent: CidrBuildEvent<*>,
    context: ProjectTaskContext,
  ): Promise<ProjectTaskRunner.Result> {
    // Both must hold, the type equal to MakefileExternalConfiguration.Type and the object a
    // MakefileExternalConfiguration; otherwise the exception names the actual type and class.
    if (!(configuration.type == getType() && configuration is MakefileExternalConfiguration)) {
      throw IllegalArgumentException("Make configuration has type = " + configuration.type + " and is an instance of " + configuration.javaClass.name)
    }

    val configurationName = configuration.name
    if (MakefileLog.LOG.isDebugEnabled) {
      MakefileLog.LOG.debug("MakefileExternalConfigurationRunner: Running Make configuration: $configurationName...")
    }

    // Only a CLionExternalProjectTaskContext is copied, keeping its data with the new sessionId;
    // any other context is passed on unchanged.
    val myContext = if (context is CLionExternalProjectTaskContext) {
      CLionExternalProjectTaskContext(context.data, sessionId)
    } else {
      context
    }

    val manager = ProjectTaskManager.getInstance(project)
    // All build configurations of the configuration's target go into one build task.
    val task = manager.createBuildTask(false, *configuration.target.buildConfigurations.toTypedArray())
    // No matching runner yields an already resolved ABORTED promise.
    val runner = MakefileProjectTaskRunner().runnerForTask(task, project) ?: return Promises.resolvedPromise(TaskRunnerResults.ABORTED)
    return runner.executeTask(project, task, sessionId, myContext)
  }
}
