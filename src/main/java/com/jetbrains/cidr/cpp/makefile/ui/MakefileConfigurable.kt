/*
 * Builds the Makefile settings page. A State snapshot is read from MakefileSettingsFacade when the
 * configurable is created, and the panel's fields are bound to its properties. On apply, the bound
 * field values are copied into that State, which then writes them back through the facade. When no
 * linked project exists, the panel shows only a placeholder text and State.apply writes nothing.
 * The toolchain combo box is kept in a field so it can be disposed together with the UI.
 */
package com.jetbrains.cidr.cpp.makefile.ui

import com.intellij.openapi.options.BoundConfigurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComponentWithBrowseButton
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.TextFieldWithStoredHistory
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.layout.CCFlags
import com.intellij.ui.layout.Cell
import com.intellij.ui.layout.CellBuilder
import com.intellij.ui.layout.GrowPolicy
import com.intellij.ui.layout.applyToComponent
import com.intellij.ui.layout.panel
import com.intellij.ui.layout.toBinding
import com.intellij.util.text.nullize
import com.jetbrains.cidr.cpp.ToolchainsBundle
import com.jetbrains.cidr.cpp.makefile.ID
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileProjectAnalyzer.Type
import com.jetbrains.cidr.cpp.makefile.settings.EFFECTIVE_DEFAULT_BUILD_OPTIONS
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettingsFacade
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsComboBox
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsUIUtils
import kotlin.reflect.KMutableProperty0

class MakefileConfigurable(val project: Project) : BoundConfigurable(ID.readableName, "settings.makefiles") {

  /**
   * Editable copy of the facade's settings; modules is read-only here and is written back
   * unchanged.
   */
  data class State(var projectPath: String = "",
                   var toolchainName: String = "",
                   var compDBGenerator: String = "",
                   var buildTarget: String = "",
                   var cleanTarget: String = "",
                   var analyzerType: Type = Type.OUTPUT_PARSING,
                   var switches: String = "",
                   var buildOptions: String = "",
                   val modules: Set<String> = emptySet()) {
    /**
     * The setter only ever switches to OUTPUT_PARSING: assigning false leaves analyzerType as it
     * was, so an OUTPUT_PARSING value stays OUTPUT_PARSING.
     */
    var parsingAnalyzerType: Boolean
      get() = analyzerType == Type.OUTPUT_PARSING
      set(value) {
        if (value) analyzerType = Type.OUTPUT_PARSING
      }

    fun apply(project: Project) {
      val systemSettings = MakefileSettings.getInstance(project)
      // With no linked project there is nothing to configure, which matches the placeholder panel
      // that createPanel shows in that case.
      if (systemSettings.linkedProjectsSettings.isEmpty())
        return
      val settings = MakefileSettingsFacade(project)
      // All assignments run inside the facade's apply block instead of being set on it one by one
      // outside it.
      settings.apply(project) { doApply(settings) }
    }

    private fun doApply(settings: MakefileSettingsFacade) {
      // Targets are trimmed, so " all " is stored as "all"; switches and buildOptions are stored
      // exactly as typed.
      settings.buildTarget = buildTarget.trim()
      settings.cleanTarget = cleanTarget.trim()
      settings.analyzerType = analyzerType
      settings.externalProjectPath = projectPath
      settings.modules = modules
      settings.switches = switches
      settings.buildOptions = buildOptions
      // nullize(true) turns an empty or whitespace-only name into null, so a blank field means
      // unset; getInstance maps null back to "".
      settings.toolchainName = toolchainName.nullize(true)
      settings.compDBGenerator = compDBGenerator.nullize(true)
    }

    companion object {
      /**
       * Replaces null values from the facade with "" so the text bindings always receive non-null
       * strings.
       */
      fun getInstance(project: Project): State {
        val settings = MakefileSettingsFacade(project)
        val externalProjectPath = settings.externalProjectPath
        val toolchainName = settings.toolchainName ?: ""
        val compDBGenerator = settings.compDBGenerator ?: ""
        val buildTarget = settings.buildTarget ?: ""
        val cleanTarget = settings.cleanTarget ?: ""
        return State(externalProjectPath, toolchainName,
                     compDBGenerator, buildTarget, cleanTarget,
                     settings.analyzerType, settings.switches, settings.buildOptions, settings.modules)
      }
    }
  }

  /**
   * Read once when the configurable is constructed; the bindings then read from and write to this
   * same instance.
   */
  internal val state = State.getInstance(project)

  override fun createPanel(): DialogPanel {
    // The empty-text panel binds no fields, so toolchainComboBox stays null in this case.
    if (MakefileSettings.getInstance(project).linkedProjectsSettings.isEmpty()) {
      return panel {
        row {
          JBPanelWithEmptyText().withEmptyText(MakefileBundle.message("configurable.empty.text"))(CCFlags.grow, CCFlags.push)
        }
      }
    }

    return panel {
      row(ToolchainsBundle.message("cpp.toolchain") + ":") {
        // The combo box component is stored so that disposeUIResources can dispose it.
        CPPToolchainsUIUtils.toolchainComboBox(this, state::toolchainName)
          .constraints(growX)
          .sizeGroup("make.settings")
          .also { toolchainComboBox = it.component }
      }
      blockRow {
        label(MakefileBundle.message("build.options.label") + ":")
        expandableTextField(state::buildOptions)
          .applyToComponent { emptyText.setText(EFFECTIVE_DEFAULT_BUILD_OPTIONS) }
          .constraints(CCFlags.growX)
          .sizeGroup("make.settings")
      }
      titledRow(MakefileBundle.message("reload.project.row.title")) {
        row(MakefileBundle.message("switches.field.label") + ":") {
          expandableTextField(state::switches)
            .constraints(growX)
            .sizeGroup("make.settings.sub.row")
        }
        row(MakefileBundle.message("build.target.label") + ":") {
          textField(state::buildTarget)
            .applyToComponent { toolTipText = MakefileBundle.message("build.target.tooltip") }
            .constraints(CCFlags.growX)
            .sizeGroup("make.settings.sub.row")
        }
        row(MakefileBundle.message("clean.target.label") + ":") {
          textField(state::cleanTarget)
            .constraints(CCFlags.growX)
            .sizeGroup("make.settings.sub.row")
        }
      }
    }
  }

  override fun apply() {
    // validate runs first so that a ConfigurationException stops the apply before anything is
    // written; super.apply then copies the field values into state, and only after that does
    // state.apply persist them, because the reverse order would persist stale values.
    validate()
    super.apply()
    state.apply(project)
  }

  override fun disposeUIResources() {
    super.disposeUIResources()
    // Only non-null once createPanel has built the full panel.
    toolchainComboBox?.let { Disposer.dispose(it) }
  }

  @Throws(ConfigurationException::class)
  fun validate() {
  }

  internal var toolchainComboBox: CPPToolchainsComboBox? = null
}

/**
 * Wraps a history-keeping text field in a browse-button component and binds it to prop. When the
 * form is applied, the binding reads the field's text into prop. When the form is reset, the
 * property value is put into the field and added to its history, with an empty string passed as
 * null.
 */
private fun Cell.compDBGenerator(
  prop: KMutableProperty0<String>,
  vararg constraints: CCFlags,
  growPolicy: GrowPolicy? = null,
  @NlsContexts.DetailedDescription comment: String? = null
): CellBuilder<ComponentWithBrowseButton<TextFieldWithStoredHistory>> {
  val textFieldWithStoredHistory = TextFieldWithStoredHistory("com.jetbrains.cidr.cpp.makefile.ui.comDBGenerator")
  return ComponentWithBrowseButton(textFieldWithStoredHistory, null)
    .invoke(
      *constraints,
      growPolicy = growPolicy,
      comment = comment
    )
    .withBinding(
      { component -> textFieldWithStoredHistory.text },
      { _, value -> textFieldWithStoredHistory.setTextAndAddToHistory(value.nullize()) },
      prop.toBinding()
    )
}
