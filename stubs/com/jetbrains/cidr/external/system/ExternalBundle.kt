// Stand-in of CLion for running the Makefile plug-in outside it: messages of CLion's external-system support.
package com.jetbrains.cidr.external.system

import java.text.MessageFormat

object ExternalBundle {
  private val MESSAGES = mapOf("project.path.invalid.message" to "Invalid project path: {0}")

  fun message(key: String, vararg params: Any?): String = MessageFormat.format(MESSAGES[key] ?: key, *params)
}
