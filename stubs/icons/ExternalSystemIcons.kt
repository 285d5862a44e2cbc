// Stand-in of CLion for running the Makefile plug-in outside it: the external system icons (blank 16x16).
package icons

import com.intellij.icons.BlankIcon
import javax.swing.Icon

object ExternalSystemIcons {
  @JvmField
  val Task: Icon = BlankIcon()
}
