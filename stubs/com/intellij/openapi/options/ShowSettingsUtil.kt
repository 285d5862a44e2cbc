// Stand-in of CLion for running the Makefile plug-in outside it: opens a settings page headless and prints it.
package com.intellij.openapi.options

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.TestDialogManager
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.components.fields.ExpandableTextField
import java.awt.Component
import java.awt.Container
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer
import javax.swing.text.JTextComponent

class ShowSettingsUtil {
  /**
   * The page is printed to stdout rather than shown in a modal dialog as in IntelliJ.
   */
  fun showSettingsDialog(project: Project?, configurableClass: Class<out Configurable>) {
    check(ExtensionPointName.attributes("com.intellij.projectConfigurable").any { it["instance"] == configurableClass.name }) {
      "${configurableClass.name} is not registered as a projectConfigurable"
    }
    val configurable = configurableClass.getConstructor(Project::class.java)
      .newInstance(project ?: ProjectManager.getInstance().defaultProject)
    try {
      val component = configurable.createComponent()
      configurable.reset()
      println("ide | Settings: ${configurable.getDisplayName()}")
      if (component != null) {
        printPage(component)
        // The exit code of the answer is ignored, so edits are applied whenever the page is
        // modified, where IntelliJ's settings dialog applies them only on OK.
        TestDialogManager.answer(component)
      }
      if (configurable.isModified()) configurable.apply()
    }
    finally {
      configurable.disposeUIResources()
    }
  }

  // Prints the page top to bottom: a label with the field after it on one line, other labels and texts alone.
  private fun printPage(page: Component) {
    var label: String? = null
    fun line(text: String) = println("ide |   ${text.trimEnd()}")
    fun field(value: String) {
      line(if (label == null) value else "$label $value")
      label = null
    }
    fun walk(c: Component) {
      when (c) {
        is JBPanelWithEmptyText -> if (c.componentCount == 0) field(c.emptyText.text) else c.components.forEach(::walk)
        is JLabel -> {
          label?.let(::line)
          label = c.text
        }
        is JCheckBox -> field((if (c.isSelected) "[x] " else "[ ] ") + c.text)
        is ExpandableTextField -> field(if (c.text.isEmpty() && c.emptyText.text.isNotEmpty()) "(hint: ${c.emptyText.text})" else c.text)
        is JTextComponent -> field(c.text)
        is JComboBox<*> -> {
          @Suppress("UNCHECKED_CAST") val renderer = c.renderer as ListCellRenderer<Any?>
          val shown = renderer.getListCellRendererComponent(JList(), c.selectedItem, -1, false, false)
          field((shown as? JLabel)?.text ?: c.selectedItem?.toString() ?: "")
        }
        is Container -> c.components.forEach(::walk)
      }
    }
    walk(page)
    label?.let(::line)
  }

  companion object {
    fun getInstance(): ShowSettingsUtil = ShowSettingsUtil()
  }
}
