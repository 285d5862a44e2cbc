// Stand-in of CLion for running the Makefile plug-in outside it: the editor of custom build target steps.
package com.jetbrains.cidr.cpp.execution.external.build.ui

import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalConfiguration
import java.awt.event.ActionListener
import javax.swing.JComponent

interface CLionExternalBuildComponent {
  fun getConfiguration(): CLionExternalConfiguration?
  fun setConfiguration(configuration: CLionExternalConfiguration?)
  fun createComponent(): JComponent
  fun update()
  fun validate()
  fun addConfiguredListener(listener: ActionListener)
}

/** The custom build target page, as far as its step editors see it. */
class CLionExternalTargetConfigurable(val toolchainName: String?)
