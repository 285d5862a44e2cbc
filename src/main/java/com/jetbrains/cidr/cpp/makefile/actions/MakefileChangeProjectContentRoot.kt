/*
 * Limits the generic change-content-root action to Makefile projects.
 */
package com.jetbrains.cidr.cpp.makefile.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.cidr.cpp.makefile.MakefileWorkspace
import com.jetbrains.cidr.project.CidrChangeProjectContentRootAction
import com.jetbrains.cidr.project.CidrProjectAction

class MakefileChangeProjectContentRoot : CidrChangeProjectContentRootAction() {
  /**
   * The inherited update is replaced rather than extended: with no MakefileWorkspace among the
   * event's workspaces, the action is hidden and disabled.
   */
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = CidrProjectAction.getActionWorkspaces(e).any { it is MakefileWorkspace }
  }
}
