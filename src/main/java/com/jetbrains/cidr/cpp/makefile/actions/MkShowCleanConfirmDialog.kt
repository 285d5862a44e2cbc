/*
 * Action that opens the Makefile clean confirmation dialog, offered only when the event has a
 * project whose MakefileWorkspace is initialized.
 */
package com.jetbrains.cidr.cpp.makefile.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.MakefileWorkspace
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.clean.MkCleanConfirmDialog

class MkShowCleanConfirmDialog : DumbAwareAction(MakefileBundle.messagePointer("show.clean.confirmation.dialog.action.text")) {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = isAvailable(e)
  }

  private fun isAvailable(e: AnActionEvent): Boolean {
    // With no project the elvis yields false, so the action is hidden and disabled.
    return e.project?.let { MakefileWorkspace.getInstance(it).isInitialized }
           ?: false
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Availability is checked again here because the action can run without a fresh update, and
    // the dialog needs an initialized workspace.
    if (!isAvailable(e)) {
      return
    }

    // The result of showAndGet is not used.
    e.project?.let { project ->
      MkCleanConfirmDialog.showAndGet(project)
    }
  }
}
