// Stand-in of CLion for running the Makefile plug-in outside it: a component with a "..." button beside it.
package com.intellij.openapi.ui

import java.awt.BorderLayout
import java.awt.event.ActionListener
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

class ComponentWithBrowseButton<Comp : JComponent>(component: Comp, browseActionListener: ActionListener?) : JPanel(BorderLayout()) {
  init {
    add(component, BorderLayout.CENTER)
    add(JButton("...").apply { browseActionListener?.let(::addActionListener) }, BorderLayout.EAST)
  }
}
