// Stand-in of CLion for running the Makefile plug-in outside it: runners of custom build target steps.
package com.jetbrains.cidr.cpp.execution.external.build.runners

import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalConfiguration
import com.jetbrains.cidr.execution.build.CidrBuildEvent
import org.jetbrains.concurrency.Promise

interface CLionExternalConfigurationRunner {
  fun getType(): CLionExternalConfiguration.Type

  fun run(
    project: Project,
    configuration: CLionExternalConfiguration,
    sessionId: Any,
    buildEvent: CidrBuildEvent<*>,
    context: ProjectTaskContext,
  ): Promise<ProjectTaskRunner.Result>
}

abstract class CLionAbstractExternalConfigurationRunner : CLionExternalConfigurationRunner

class CLionExternalProjectTaskContext(val data: Any?, sessionId: Any?) : ProjectTaskContext(sessionId)
