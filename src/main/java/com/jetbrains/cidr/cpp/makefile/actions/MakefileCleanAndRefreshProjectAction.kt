/*
 * Refresh action that first deletes the saved Makefile snapshot of the project and then runs the
 * normal external-system refresh. Its text and description are set on the template presentation
 * and set again in update after super.update. That way the clean-and-refresh wording is what the
 * user sees, whatever the base class does.
 */
package com.jetbrains.cidr.cpp.makefile.actions

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.externalSystem.importing.ProjectResolverPolicy
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.AbstractExternalEntityData
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileSnapshotSerializer
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkProjectResolverPolicy

internal class MakefileCleanAndRefreshProjectAction : AbstractRefreshProjectAction() {
  init {
    with(templatePresentation) {
      text = MakefileBundle.message("clean.and.refresh.project.action.name")
      description = MakefileBundle.message("clean.and.refresh.project.action.description")
    }
  }

  /**
   * The first resolve passes true to MkProjectResolverPolicy, while a rerun uses the default
   * policy, so the flag affects only the initial run.
   */
  override fun getResolverPolicy(): ProjectResolverPolicy = MkProjectResolverPolicy(true)

  override fun getRerunResolverPolicy(): ProjectResolverPolicy = MkProjectResolverPolicy()

  override fun update(e: AnActionEvent) {
    super.update(e)
    // Icon, text and description are assigned after super.update so these values are the final
    // ones shown.
    e.presentation.icon = AllIcons.Actions.ForceRefresh
    e.presentation.text = MakefileBundle.message("clean.and.refresh.project.action.name")
    e.presentation.description = MakefileBundle.message("clean.and.refresh.project.action.description")
  }

  override fun perform(project: Project, projectSystemId: ProjectSystemId, externalData: AbstractExternalEntityData, e: AnActionEvent) {
    // Deleting before super.perform means the refresh starts without the saved snapshot.
    MakefileSnapshotSerializer().delete(project)
    super.perform(project, projectSystemId, externalData, e)
  }
}
