/*
 * Carries everything that one load of a Makefile project shares between its stages, and provides
 * the build environment through MkEnvironmentAware.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAware
import com.jetbrains.cidr.cpp.makefile.settings.MakefileExecutionSettings
import com.jetbrains.cidr.cpp.project.command.CPPCommandObject
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import java.nio.file.Path

/**
 * Everything one load of a Makefile project works with.
 *
 * @param snapshot the commands parsed by the last load (see [MakefileSnapshotSerializer])
 */
class MakefileResolverState(
  val id: ExternalSystemTaskId,
  val projectPath: Path,
  val project: Project,
  val executionSettings: MakefileExecutionSettings,
  val resolverPolicy: MkProjectResolverPolicy,
  val listener: ExternalSystemTaskNotificationListener,
  override val environment: CPPEnvironment,
  snapshot: List<CPPCommandObject>,
  val indicator: ProgressIndicator,
) : MkEnvironmentAware {
  /**
   * Built once per state from the given snapshot. The snapshot itself is not kept as a property,
   * so later code reaches the old commands only through this merger.
   */
  val commandsMerger: MakefileCommandsMerger = MakefileCommandsMerger(snapshot)
}
