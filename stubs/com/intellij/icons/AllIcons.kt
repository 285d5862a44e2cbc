// Stand-in of CLion for running the Makefile plug-in outside it: the platform icons (blank 16x16).
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

internal class BlankIcon : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) = Unit
  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
}

object AllIcons {
  object Nodes {
    @JvmField
    val IdeaProject: Icon = BlankIcon()
  }

  object Actions {
    @JvmField
    val ForceRefresh: Icon = BlankIcon()
  }

  object General {
    @JvmField
    val Settings: Icon = BlankIcon()
  }
}
