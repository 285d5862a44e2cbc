// Stand-in of CLion for running the Makefile plug-in outside it: dialogs, answered headless as TestDialogManager says.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.JComponent

abstract class DialogWrapper(project: Project?, canBeParent: Boolean, ideModalityType: IdeModalityType) {
  enum class IdeModalityType { IDE, PROJECT, MODELESS }

  var title: String = ""
  var exitCode: Int = CANCEL_EXIT_CODE
    private set
  var contentPanel: JComponent? = null
    private set

  protected fun init() {
    contentPanel = createCenterPanel()
  }

  protected abstract fun createCenterPanel(): JComponent?

  protected open fun getDimensionServiceKey(): String? = null

  protected open fun getHelpId(): String? = null

  protected open fun doOKAction() {
    (contentPanel as? DialogPanel)?.apply()
    exitCode = OK_EXIT_CODE
  }

  open fun doCancelAction() {
    exitCode = CANCEL_EXIT_CODE
  }

  /**
   * Nothing is displayed, unlike IntelliJ's modal dialog; with no answer set, OK is taken and the
   * panel's apply callbacks run.
   */
  fun show() {
    if (TestDialogManager.answer(contentPanel) == OK_EXIT_CODE) doOKAction() else doCancelAction()
  }

  fun showAndGet(): Boolean {
    show()
    return exitCode == OK_EXIT_CODE
  }

  companion object {
    const val OK_EXIT_CODE = 0
    const val CANCEL_EXIT_CODE = 1
  }
}

// Plays the user of the dialogs and settings pages shown with no display.
object TestDialogManager {
  private var exitCode = DialogWrapper.OK_EXIT_CODE
  private var userEdits: ((JComponent) -> Unit)? = null

  fun setTestDialog(exitCode: Int) {
    this.exitCode = exitCode
  }

  fun setUserEdits(edit: ((JComponent) -> Unit)?) {
    userEdits = edit
  }

  internal fun answer(content: JComponent?): Int {
    if (content != null) userEdits?.invoke(content)
    return exitCode
  }
}
