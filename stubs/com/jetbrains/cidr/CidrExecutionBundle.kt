// Stand-in of CLion for running the Makefile plug-in outside it: CLion's execution messages.
package com.jetbrains.cidr

import java.text.MessageFormat

object CidrExecutionBundle {
  private val messages = mapOf(
    "build.clean" to "Clean",
    "build.clean.progress" to "Cleaning...",
  )

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(messages[key] ?: key, *params)
}
