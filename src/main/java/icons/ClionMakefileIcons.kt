/*
 * Static fields for Java callers; each icon is a separate, fully transparent 16x16 image.
 */
package icons

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

/** The plug-in's icons; blank placeholders here. */
object ClionMakefileIcons {
  private fun blank(): Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))

  @JvmField val Makefile: Icon = blank()
  @JvmField val MakefileApp: Icon = blank()
  @JvmField val MakefileLoadChanges: Icon = blank()
}
