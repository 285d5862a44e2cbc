// Stand-in of CLion for running the Makefile plug-in outside it: registry keys, from system properties or defaults.
package com.intellij.openapi.util.registry

object Registry {
  private val defaults = mapOf("clion.remote.mark.dir.excluded" to "true")

  @JvmStatic
  fun stringValue(key: String): String? = System.getProperty(key) ?: defaults[key]

  /**
   * Undefined keys give false; IntelliJ throws.
   */
  @JvmStatic
  fun `is`(key: String): Boolean = stringValue(key) == "true"

  @JvmStatic
  fun `is`(key: String, defaultValue: Boolean): Boolean = stringValue(key)?.let { it == "true" } ?: defaultValue
}
