package com.jetbrains.cidr.cpp.makefile.util

import com.intellij.openapi.util.registry.Registry

/**
 * Tuning properties of the project load (the IDE registry, or fixed values in tests).
 */
interface MkPropertiesProvider {
  /** The value of [key], or null when it is not set. */
  fun get(key: String): String?

  fun `is`(key: String, defaultValue: Boolean): Boolean = get(key)?.toBooleanStrictOrNull() ?: defaultValue
}

object MkRegistryPropertiesProvider : MkPropertiesProvider {
  override fun get(key: String): String? = Registry.stringValue(key)

  override fun `is`(key: String, defaultValue: Boolean): Boolean = Registry.`is`(key, defaultValue)
}
