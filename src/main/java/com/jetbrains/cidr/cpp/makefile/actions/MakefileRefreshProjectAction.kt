/*
 * Plain refresh of the Makefile project: it uses the default MkProjectResolverPolicy for the
 * resolve and, unlike the clean variant, does not delete the saved snapshot first.
 */
package com.jetbrains.cidr.cpp.makefile.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.externalSystem.importing.ProjectResolverPolicy
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkProjectResolverPolicy

internal class MakefileRefreshProjectAction : AbstractRefreshProjectAction() {
  init {
    with(templatePresentation) {
      text = MakefileBundle.message("refresh.project.action.name")
      description = MakefileBundle.message("refresh.project.action.description")
    }
  }

  override fun getResolverPolicy(): ProjectResolverPolicy = MkProjectResolverPolicy()

  override fun update(e: AnActionEvent) {
    // Text and description are set after super.update so they are what is shown, even if the base
    // update changed them.
    super.update(e)
    e.presentation.text = MakefileBundle.message("refresh.project.action.name")
    e.presentation.description = MakefileBundle.message("refresh.project.action.description")
  }
}
