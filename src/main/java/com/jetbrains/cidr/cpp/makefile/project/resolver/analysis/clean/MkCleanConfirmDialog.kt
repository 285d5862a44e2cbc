/*
 * Asks the user to confirm a Makefile clean in a project-modal dialog. A checkbox is bound to a
 * project service's confirmation flag, and a clean-target field is bound to the project's Makefile
 * settings and enabled only while that box is ticked. On OK the edited target is written back to
 * the project only if it changed. The static entry points show the dialog on the UI thread and
 * report whether OK was chosen.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.clean

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.layout.CCFlags
import com.intellij.ui.layout.panel
import com.intellij.ui.layout.selected
import com.intellij.ui.layout.toNullableBinding
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettingsFacade
import javax.swing.JComponent

class MkCleanConfirmDialog(private val project: Project) : DialogWrapper(project, false, IdeModalityType.PROJECT) {
  internal val settingsFacade = MakefileSettingsFacade(project)
  /**
   * Snapshot taken before any binding writes, so doOKAction can detect an edited target.
   */
  private val originalCleanTarget = settingsFacade.cleanTarget
  internal val cleanCheckboxState: MkCleanProjectStateService = project.getService(MkCleanProjectStateService::class.java)

  override fun getDimensionServiceKey(): String? {
    return "makefile.clean.confirm.dialog"
  }

  override fun getHelpId(): String? {
    return "dialogs.makefile.clean"
  }

  override fun createCenterPanel(): JComponent? {
    return panel {
      row {
        val clean  = checkBox(MakefileBundle.message("clean.confirmation.clean.checkbox.text"),
                                            cleanCheckboxState::isCleanConfirmed).constraints(CCFlags.growX)
        row {
          label(MakefileBundle.message("clean.confirmation.clean.target.field.text") + ":")
          // A null target appears as an empty field.
          textField(settingsFacade::cleanTarget.toNullableBinding(""))
            .constraints(CCFlags.growX, CCFlags.pushX)
            .enableIf(clean.selected)
        }
        row {
          comment(MakefileBundle.message("clean.confirmation.dialog.text"))
            .constraints(CCFlags.grow)
        }
      }
    }

  }

  init {
    // Runs after the property initializers above, so createCenterPanel can read the facade and
    // service.
    init()
    title = MakefileBundle.message("clean.confirmation.dialog.title")
  }

  override fun doOKAction() {
    MakefileLog.LOG.assertTrue(ApplicationManager.getApplication().isDispatchThread)
    super.doOKAction()
    // The base action has just applied the panel bindings, so cleanTarget holds the edited text
    // here.
    if (originalCleanTarget != settingsFacade.cleanTarget) {
      settingsFacade.apply(project)
    }
  }


  companion object {
    @JvmStatic
    fun showAndGet(resolverState: MakefileResolverState): Boolean {
      return showAndGet(resolverState.project)
    }

    @JvmStatic
    fun showAndGet(project: Project): Boolean {
      // Blocks the caller until the dialog closes, even from a background thread.
      val exitCode = invokeAndWaitIfNeeded {
        val dialog = MkCleanConfirmDialog(project)
        dialog.show()
        dialog.exitCode
      }
      // Cancel or closing the window yields false.
      return exitCode == OK_EXIT_CODE
    }
  }

}
