// Stand-in of CLion for running the Makefile plug-in outside it: the compilation database logger.
package com.jetbrains.cidr.cpp.compdb

import com.intellij.openapi.diagnostic.Logger

object CompDBLog {
  @JvmField
  val LOG: Logger = Logger.getInstance(CompDBLog::class.java)
}
