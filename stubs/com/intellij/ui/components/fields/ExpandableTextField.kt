// Stand-in of CLion for running the Makefile plug-in outside it: a text field with a hint when empty.
package com.intellij.ui.components.fields

import com.intellij.ui.components.paintHint
import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JTextField

/**
 * Unlike the platform class, this field has no expand button or popup editor for long text.
 */
class ExpandableTextField : JTextField() {
  val emptyText = StatusText()

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (text.isEmpty()) paintHint(this, g, emptyText.text, false)
  }
}
