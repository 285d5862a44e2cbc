/*
 * Looks up the plug-in's message texts by key in its resource bundle and fills in their parameters
 * with MessageFormat; the pointer variant waits to do the lookup until the text is asked for.
 */
package com.jetbrains.cidr.cpp.makefile

import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey
import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.function.Supplier

private const val BUNDLE = "messages.MakefileBundle"

object MakefileBundle {
  /**
   * The bundle is loaded on first use, not when the object is created.
   */
  private val bundle by lazy { ResourceBundle.getBundle(BUNDLE) }

  @JvmStatic
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String =
    MessageFormat.format(bundle.getString(key), *params)

  @JvmStatic
  fun messagePointer(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): Supplier<String> =
    Supplier { message(key, *params) }
}
