// Stand-in of CLion for running the Makefile plug-in outside it: the IDE log (stderr; debug/info with -Dmakefile.log.debug=true).
package com.intellij.openapi.diagnostic

class Logger private constructor(private val name: String) {
  val isDebugEnabled: Boolean get() = DEBUG

  fun debug(message: String) {
    if (DEBUG) log("DEBUG", message, null)
  }

  fun debug(t: Throwable) {
    if (DEBUG) log("DEBUG", t.toString(), t)
  }

  /**
   * Info lines print only with makefile.log.debug set, whereas IntelliJ's log records info by
   * default.
   */
  fun info(message: String) {
    if (DEBUG) log("INFO", message, null)
  }

  fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)

  fun error(message: String, t: Throwable? = null) = log("ERROR", message, t)

  fun error(t: Throwable) = log("ERROR", t.toString(), t)

  fun assertTrue(value: Boolean, message: String? = null): Boolean {
    if (!value) error("Assertion failed" + (message?.let { ": $it" } ?: ""))
    return value
  }

  private fun log(level: String, message: String, t: Throwable?) {
    System.err.println("$level [$name] $message")
    t?.printStackTrace()
  }

  companion object {
    private val DEBUG = java.lang.Boolean.getBoolean("makefile.log.debug")

    @JvmStatic
    fun getInstance(category: String): Logger = Logger(category)

    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = Logger("#" + cls.name)
  }
}
