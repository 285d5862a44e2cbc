// Stand-in of CLion for running the Makefile plug-in outside it: opening a URL in the browser (printed).
package com.intellij.ide

object BrowserUtil {
  @JvmStatic
  fun open(url: String) = println("ide | browse $url")
}
