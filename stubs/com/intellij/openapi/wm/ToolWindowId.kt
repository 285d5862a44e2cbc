// Stand-in of CLion for running the Makefile plug-in outside it: tool window ids.
package com.intellij.openapi.wm

object ToolWindowId {
  const val MESSAGES_WINDOW = "Messages"
}
