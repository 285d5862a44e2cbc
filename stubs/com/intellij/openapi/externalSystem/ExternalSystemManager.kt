// Stand-in of CLion for running the Makefile plug-in outside it: the external-system manager extension and its facets.
package com.intellij.openapi.externalSystem

import com.intellij.execution.configurations.SimpleJavaParameters
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings
import com.intellij.openapi.externalSystem.service.project.ExternalSystemProjectResolver
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemLocalSettings
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings
import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings
import com.intellij.openapi.externalSystem.settings.ExternalSystemSettingsListener
import com.intellij.openapi.externalSystem.task.ExternalSystemTaskManager
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.util.Function
import java.io.File
import javax.swing.Icon

/** Registered as `com.intellij.externalSystemManager`. */
interface ExternalSystemManager<
  PS : ExternalProjectSettings,
  L : ExternalSystemSettingsListener<PS>,
  SS : AbstractExternalSystemSettings<SS, PS, L>,
  LS : AbstractExternalSystemLocalSettings<*>,
  ES : ExternalSystemExecutionSettings> {
  fun getSystemId(): ProjectSystemId
  fun getSettingsProvider(): Function<Project, SS>
  fun getLocalSettingsProvider(): Function<Project, LS>
  fun getExecutionSettingsProvider(): Function<Pair<Project, String>, ES>
  fun getProjectResolverClass(): Class<out ExternalSystemProjectResolver<ES>>
  fun getTaskManagerClass(): Class<out ExternalSystemTaskManager<ES>>
  fun getExternalProjectDescriptor(): FileChooserDescriptor
  fun enhanceRemoteProcessing(parameters: SimpleJavaParameters)
}

interface ExternalSystemConfigurableAware {
  fun getConfigurable(project: Project): Configurable
}

interface ExternalSystemUiAware {
  fun getProjectRepresentationName(targetProjectPath: String, rootProjectPath: String?): String
  fun getExternalProjectConfigDescriptor(): FileChooserDescriptor?
  fun getProjectIcon(): Icon?
  fun getTaskIcon(): Icon?
}

interface ExternalSystemAutoImportAware {
  /** The linked project path that a change of this file or folder affects, or null. */
  fun getAffectedExternalProjectPath(changedFileOrDirPath: String, project: Project): String?

  /** The files of a linked project to watch. */
  fun getAffectedExternalProjectFiles(projectPath: String?, project: Project): List<File>
}
