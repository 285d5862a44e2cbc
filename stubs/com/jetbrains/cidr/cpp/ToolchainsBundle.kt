// Stand-in of CLion for running the Makefile plug-in outside it: the toolchain messages the plug-in shows.
package com.jetbrains.cidr.cpp

import java.text.MessageFormat

object ToolchainsBundle {
  private val messages = mapOf("cpp.toolchain" to "Toolchain")

  fun message(key: String, vararg params: Any): String = MessageFormat.format(messages.getValue(key), *params)
}
