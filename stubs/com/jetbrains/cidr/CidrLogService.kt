// Stand-in of CLion for running the Makefile plug-in outside it: logs each message once.
package com.jetbrains.cidr

import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level

object CidrLogService {
  private val logged = ConcurrentHashMap.newKeySet<String>()

  fun logOnce(logger: Logger, level: Level, message: String, t: Throwable) {
    if (!logged.add(message)) return
    when {
      level.intValue() >= Level.SEVERE.intValue() -> logger.error(message, t)
      level.intValue() >= Level.WARNING.intValue() -> logger.warn(message, t)
      else -> logger.info(message)
    }
  }
}
