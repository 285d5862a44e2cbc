// Stand-in of CLion for running the Makefile plug-in outside it: insets and empty borders.
package com.intellij.util.ui

import java.awt.Insets
import javax.swing.border.EmptyBorder

class JBInsets(top: Int, left: Int, bottom: Int, right: Int) : Insets(top, left, bottom, right) {
  companion object {
    @JvmStatic
    fun create(topBottom: Int, leftRight: Int): JBInsets = JBInsets(topBottom, leftRight, topBottom, leftRight)
  }
}

class JBEmptyBorder(insets: Insets) : EmptyBorder(insets)
