// Stand-in of CLion for running the Makefile plug-in outside it: the "reload project" action of an external system.
package com.jetbrains.cidr.external.system.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.externalSystem.importing.ProjectResolverPolicy
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.AbstractExternalEntityData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.project.Project
import java.io.File

abstract class AbstractCidrExternalRefreshProjectAction : AnAction() {
  abstract fun getSystemId(e: AnActionEvent): ProjectSystemId

  open fun getResolverPolicy(): ProjectResolverPolicy? = null

  open fun getRerunResolverPolicy(): ProjectResolverPolicy? = null

  open fun isVisible(e: AnActionEvent): Boolean = e.project != null

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = isVisible(e)
  }

  /** Reloads every linked project of the system. */
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val systemId = getSystemId(e)
    val manager = ExternalSystemApiUtil.getManager(systemId) ?: return
    for (settings in ExternalSystemApiUtil.settings(manager, project).linkedProjectsSettings) {
      val path = settings.externalProjectPath
      val data = ExternalProjectsManager.getInstance(project).projectData(path)?.data
                 ?: ProjectData(systemId, File(path).name, path, path)
      perform(project, systemId, data, e)
    }
  }

  open fun perform(project: Project, projectSystemId: ProjectSystemId, externalData: AbstractExternalEntityData, e: AnActionEvent) {
    val path = (externalData as ProjectData).linkedExternalProjectPath
    ExternalSystemUtil.refreshProject(project, projectSystemId, path, getResolverPolicy())
  }
}
