// Stand-in of CLion for running the Makefile plug-in outside it: a panel that shows a text while it is empty.
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Color
import java.awt.Graphics
import javax.swing.JComponent
import javax.swing.JPanel

class JBPanelWithEmptyText : JPanel() {
  val emptyText = StatusText()

  fun withEmptyText(text: String): JBPanelWithEmptyText = also { emptyText.text = text }

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (componentCount == 0) paintHint(this, g, emptyText.text, true)
  }
}

// Draws a gray hint text, centred or at the left of the component.
internal fun paintHint(c: JComponent, g: Graphics, text: String, centred: Boolean) {
  if (text.isEmpty()) return
  val fm = g.getFontMetrics(c.font)
  g.color = Color.GRAY
  g.font = c.font
  val x = if (centred) (c.width - fm.stringWidth(text)) / 2 else c.insets.left + 2
  g.drawString(text, x, (c.height - fm.height) / 2 + fm.ascent)
}
