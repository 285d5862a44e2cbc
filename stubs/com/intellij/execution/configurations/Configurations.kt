// Stand-in of CLion for running the Makefile plug-in outside it: run configurations and their types/factories.
package com.intellij.execution.configurations

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue
import javax.swing.Icon

interface RunConfiguration {
  val name: String
}

abstract class ConfigurationFactory {
  abstract fun createTemplateConfiguration(project: Project): RunConfiguration
}

abstract class SimpleConfigurationType(
  val id: String,
  val displayName: String,
  description: String?,
  icon: NotNullLazyValue<Icon>,
) : ConfigurationFactory() {
  open fun isEditableInDumbMode(): Boolean = false
  open fun getHelpTopic(): String? = null
}

class SimpleJavaParameters
