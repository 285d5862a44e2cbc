/*
 * Gives an editable view of one linked Makefile project's settings together with the project's
 * local settings, and writes the edited project settings back. obtainProjectSettings picks the
 * settings to edit and returns a clone of them, which becomes projectSettings. Each var forwards
 * reads and writes through Delegate to a property of localSettings or projectSettings.
 * asExecutionSettings turns the current values into execution settings. apply stores
 * projectSettings in the linked list inside one bulk-change notification.
 */
package com.jetbrains.cidr.cpp.makefile.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.MakefileUtil

//todo multiple projects
internal fun obtainProjectSettings(
    project: Project,
    projectPath: String? = null
): MakefileProjectSettings {
    // If projectPath is given but nothing is linked at it, the first linked settings are used
    // instead. If nothing is linked at all, defaults rooted at project.basePath are used.
    return (if (projectPath != null) {
        MakefileUtil.linkedProjectSettings(project, projectPath)
        ?: MakefileUtil.linkedProjectSettings(project).firstOrNull()
    } else {
        MakefileUtil.linkedProjectSettings(project).firstOrNull()
    }
            ?: MakefileProjectSettings.default().apply { externalProjectPath = project.basePath })
        .clone() as MakefileProjectSettings
}

data class MakefileSettingsFacade(
  val localSettings: MakefileLocalSettings,
  val projectSettings: MakefileProjectSettings
) {
  constructor(project: Project, projectPath: String? = null) :
      this(MakefileLocalSettings.getInstance(project), obtainProjectSettings(project, projectPath))

  var toolchainName by Delegate(localSettings::toolchainName)
  var compDBGenerator by Delegate(localSettings::compDBGenerator)
  var buildTarget by Delegate(projectSettings::buildTarget)
  var cleanTarget by Delegate(projectSettings::cleanTarget)
  var analyzerType by Delegate(projectSettings::analyzerType)
  var switches by Delegate(projectSettings::switches)
  var buildOptions by Delegate(projectSettings::buildOptions)
  var externalProjectPath by Delegate(projectSettings::getExternalProjectPath, projectSettings::setExternalProjectPath)
  var modules by Delegate(projectSettings::getModules, projectSettings::setModules)
  val effectiveBuildOptions by ReadDelegate(projectSettings::effectiveBuildOptions)

  fun asExecutionSettings(): MakefileExecutionSettings {
    // A missing build target becomes "all" and a missing clean target becomes "clean".
    return MakefileExecutionSettings(
      toolchainName,
      compDBGenerator,
      buildTarget ?: "all",
      cleanTarget ?: "clean",
      analyzerType,
      switches
    )
  }

  fun apply(project: Project, projectPath: String? = null, doApply: () -> Unit = {}) {
    // The call must run on the dispatch thread, and the assertion checks this.
    MakefileLog.LOG.assertTrue(ApplicationManager.getApplication().isDispatchThread)

    val systemSettings = MakefileSettings.getInstance(project)

    val oldLProjectSettingsList = systemSettings.linkedProjectsSettings
    // Without projectPath, projectSettings is appended and no entry is removed. With a path, every
    // entry at that path is dropped first. For example, linked [a, b] with path a gives [b,
    // projectSettings].
    val newProjectSettingsList = if (projectPath == null)
      oldLProjectSettingsList + projectSettings
    else
      oldLProjectSettingsList.filter { it.externalProjectPath != projectPath } + projectSettings

    val publisher = systemSettings.publisher
    // doApply runs inside the bulk change. onBulkChangeEnd is still sent if doApply or the
    // assignment throws.
    publisher.onBulkChangeStart()
    try {
      doApply()

      systemSettings.linkedProjectsSettings = newProjectSettingsList
    } finally {
      publisher.onBulkChangeEnd()
    }
  }

}
