/*
 * Opens the IDE settings dialog on the Makefile configurable page, either from this action or from
 * other code through the static openSettings helper.
 */
package com.jetbrains.cidr.cpp.makefile.actions

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.ui.MakefileConfigurable

class MkOpenSettingsAction : DumbAwareAction(
  MakefileBundle.messagePointer("open.settings.action.name"),
  MakefileBundle.messagePointer("open.settings.action.description"),
  AllIcons.General.Settings
) {
  override fun actionPerformed(e: AnActionEvent) {
    // e.project may be null and is passed on unchanged.
    openSettings(e.project)
  }

  companion object {
    /**
     * Lets Java callers write MkOpenSettingsAction.openSettings without going through Companion.
     */
    @JvmStatic
    fun openSettings(project: Project?) {
      ShowSettingsUtil.getInstance().showSettingsDialog(project, MakefileConfigurable::class.java)
    }
  }
}
