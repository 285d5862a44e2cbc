// Stand-in of CLion for running the Makefile plug-in outside it: the panel built by the UI DSL, with its bindings.
package com.intellij.openapi.ui

import java.awt.GridBagLayout
import javax.swing.JPanel
import javax.swing.border.Border

class ValidationInfo(val message: String)

class DialogPanel : JPanel(GridBagLayout()) {
  internal val resetCallbacks = mutableListOf<() -> Unit>()
  internal val applyCallbacks = mutableListOf<() -> Unit>()
  internal val isModifiedCallbacks = mutableListOf<() -> Boolean>()
  val validateCallbacks: List<() -> ValidationInfo?> = emptyList()

  fun reset() = resetCallbacks.forEach { it() }

  fun apply() = applyCallbacks.forEach { it() }

  fun isModified(): Boolean = isModifiedCallbacks.any { it() }

  fun withBorder(border: Border): DialogPanel = also { this.border = border }
}
