@file:JvmName("MakefileProjectResolverKt")

package com.jetbrains.cidr.cpp.makefile.project

import com.intellij.openapi.externalSystem.issue.BuildIssueException
import com.intellij.openapi.externalSystem.model.ExternalSystemException
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.MakefileWorkspace
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.build.issue.EnvironmentIssue
import com.jetbrains.cidr.toolchains.EnvironmentProblems

const val MAX_THREADS = 4

internal fun createEnvironment(
  toolchainName: String?,
  project: Project
): CPPEnvironment {

  val environmentProblems = EnvironmentProblems()
  val environment =
    MakefileWorkspace.getInstance(project)
      .createEnvironment(project, toolchainName, environmentProblems, false, null)

  if (environmentProblems.hasProblems()) {
    val buildIssue = environmentProblems.problems
      .map(::EnvironmentIssue)
      .first()

    throw BuildIssueException(buildIssue)
  }

  return environment ?: throw ExternalSystemException()
}
