// Stand-in of CLion for running the Makefile plug-in outside it: the workspace of an external-system project.
package com.jetbrains.cidr.external.system.workspace

import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManagerImpl
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.toolchains.EnvironmentProblems

abstract class ExternalWorkspace(project: Project) : CidrWorkspace(project) {
  abstract val clientKey: String

  abstract fun createEnvironment(project: Project?, toolchainNameOrNullForDefault: String?, problems: EnvironmentProblems,
                                 checkIfFunctional: Boolean, onMissingToolchain: Runnable?): CidrToolEnvironment?

  companion object {
    /** The module nodes of every imported project of [project]. */
    @JvmStatic
    fun findExternalModuleNodes(project: Project): List<DataNode<ModuleData>> =
      ExternalProjectsManagerImpl.getInstance(project).allProjectData.flatMap { ExternalSystemApiUtil.findAll(it, ProjectKeys.MODULE) }
  }
}
