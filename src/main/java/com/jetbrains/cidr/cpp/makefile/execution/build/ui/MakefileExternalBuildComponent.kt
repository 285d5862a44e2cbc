/*
 * Edits the make targets for an external build or clean step through a single expandable text
 * field bound to a trimmed string. setConfiguration loads a stored configuration's default
 * configuration name into that string and resets the panel. getConfiguration applies the panel
 * back, splits the text into arguments and pairs them with the parent's toolchain name. The init
 * block comes after the panel in declaration order, so the panel already exists when the initial
 * configuration is loaded into it.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build.ui

import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.ui.components.fields.ExpandableTextField
import com.intellij.ui.layout.CCFlags
import com.intellij.ui.layout.applyToComponent
import com.intellij.ui.layout.panel
import com.intellij.ui.layout.toBinding
import com.intellij.ui.layout.withTextBinding
import com.intellij.util.execution.ParametersListUtil
import com.intellij.util.ui.JBEmptyBorder
import com.intellij.util.ui.JBInsets
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.ui.CLionExternalBuildComponent
import com.jetbrains.cidr.cpp.execution.external.build.ui.CLionExternalTargetConfigurable
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildTarget
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileExternalConfiguration
import java.awt.event.ActionListener
import javax.swing.JComponent

class MakefileExternalBuildComponent(private val project: Project,
                                     initial: CLionExternalConfiguration? = null,
                                     private val parentConfigurable: CLionExternalTargetConfigurable,
                                     private val isBuildTarget: Boolean
) : CLionExternalBuildComponent {
  private var myText: String = ""
    set(value) {
      // Whitespace-only input becomes empty, parses to no targets, and so makes getConfiguration
      // return null.
      field = value.trim()
    }

  private val myPanel = panel {
    row {
      ExpandableTextField()()
          .withTextBinding(::myText.toBinding())
          .constraints(CCFlags.growX)
          .applyToComponent {
            // The hint in the empty field depends on whether this component edits the build target
            // or the clean target.
            emptyText.text = if (isBuildTarget) MakefileBundle.message("external.target.build.target.comment")
            else MakefileBundle.message("external.target.clean.target.comment")
          }
    }
  }.withBorder(JBEmptyBorder(JBInsets.create(0, 4)))

  override fun getConfiguration(): CLionExternalConfiguration? {
    // Pushes the field's current text into myText through the binding; without it the text parsed
    // below could be stale.
    myPanel.apply()
    // Splits like a command line, so "all install" gives two targets while a quoted "a b" stays
    // one.
    val makeTargets = ParametersListUtil.parse(myText)
    if (makeTargets.isEmpty()) return null
    return MakefileExternalConfiguration(
        MakefileBuildTarget(
            project.name, myText, listOf(
            MakefileBuildConfiguration(makeTargets, parentConfigurable.toolchainName))))
  }

  override fun setConfiguration(configuration: CLionExternalConfiguration?) {
    val mkExtConf = configuration as MakefileExternalConfiguration?
    val target = mkExtConf?.target?.defaultConfiguration()?.name ?: ""
    myText = target
    // Copies myText back into the text field.
    myPanel.reset()
  }

  override fun createComponent(): JComponent {
    return myPanel
  }

  override fun update() = myPanel.revalidate()

  @Throws(ConfigurationException::class)
  override fun validate() {
    // Each callback returns null when valid; the first non-null result is rethrown with its
    // message.
    myPanel.validateCallbacks.mapNotNull { it() }.forEach { throw ConfigurationException(it.message) }
  }

  override fun addConfiguredListener(listener: ActionListener) {}

  init {
    if (initial != null) {
      MakefileLog.LOG.assertTrue(
          initial.type == MakefileExternalConfiguration.Type && initial is MakefileExternalConfiguration)
    }
    setConfiguration(initial)
  }
}
