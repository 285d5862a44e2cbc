/*
 * Shared sealed base for the Makefile refresh actions below: it binds each of them to the Makefile
 * external system ID and hides them when no Makefile workspace is involved.
 */
package com.jetbrains.cidr.cpp.makefile.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.jetbrains.cidr.cpp.makefile.MakefileWorkspace
import com.jetbrains.cidr.cpp.makefile.ID
import com.jetbrains.cidr.external.system.actions.AbstractCidrExternalRefreshProjectAction
import com.jetbrains.cidr.project.CidrProjectAction

internal sealed class AbstractRefreshProjectAction : AbstractCidrExternalRefreshProjectAction() {
  override fun getSystemId(e: AnActionEvent): ProjectSystemId = ID

  /**
   * Both checks must pass: the inherited visibility and at least one action workspace being a
   * MakefileWorkspace.
   */
  override fun isVisible(e: AnActionEvent): Boolean =
    super.isVisible(e) && CidrProjectAction.getActionWorkspaces(e).any { it is MakefileWorkspace }
}
