// Stand-in of CLion for running the Makefile plug-in outside it: settings pages.
package com.intellij.openapi.options

import com.intellij.openapi.ui.DialogPanel
import javax.swing.JComponent

class ConfigurationException(message: String?) : Exception(message)

interface Configurable {
  fun getDisplayName(): String
  fun createComponent(): JComponent?
  fun isModified(): Boolean
  fun apply()
  fun reset()
  fun disposeUIResources()
}

// A page whose UI DSL panel does the resetting, applying and comparing through its bindings.
abstract class BoundConfigurable(private val displayName: String, helpTopic: String? = null) : Configurable {
  private var panel: DialogPanel? = null

  abstract fun createPanel(): DialogPanel

  override fun getDisplayName(): String = displayName

  override fun createComponent(): JComponent = createPanel().also { panel = it }

  override fun isModified(): Boolean = panel?.isModified() ?: false

  override fun apply() {
    panel?.apply()
  }

  override fun reset() {
    panel?.reset()
  }

  override fun disposeUIResources() {
    panel = null
  }
}
