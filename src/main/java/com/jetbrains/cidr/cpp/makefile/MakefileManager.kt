/*
 * Registers Makefile projects with the IDE's external-system framework. It supplies per-project
 * settings, local settings and per-path execution settings, and names the resolver and
 * task-manager classes that the framework instantiates to import projects and run tasks. File
 * choosers for linking a project accept only makefiles. Questions about which linked project a
 * changed file belongs to, and which files a project depends on, go to one cached auto-import
 * helper. At startup it listens for toolchain changes and marks every linked project dirty in the
 * external projects watcher.
 */
package com.jetbrains.cidr.cpp.makefile

import com.intellij.execution.configurations.SimpleJavaParameters
import com.intellij.icons.AllIcons
import com.intellij.openapi.externalSystem.ExternalSystemAutoImportAware
import com.intellij.openapi.externalSystem.ExternalSystemConfigurableAware
import com.intellij.openapi.externalSystem.ExternalSystemManager
import com.intellij.openapi.externalSystem.ExternalSystemUiAware
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.service.project.ExternalSystemProjectResolver
import com.intellij.openapi.externalSystem.service.project.autoimport.CachingExternalSystemAutoImportAware
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManager
import com.intellij.openapi.externalSystem.task.ExternalSystemTaskManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.util.Pair
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Function
import com.jetbrains.cidr.cpp.makefile.project.MakefileAutoImportAware
import com.jetbrains.cidr.cpp.makefile.project.MakefileProjectResolver
import com.jetbrains.cidr.cpp.makefile.project.MakefileTaskManager
import com.jetbrains.cidr.cpp.makefile.settings.MakefileExecutionSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileLocalSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileProjectSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettingsAdapter
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettingsFacade
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettingsListener
import com.jetbrains.cidr.cpp.makefile.ui.MakefileConfigurable
import icons.ExternalSystemIcons
import java.io.File
import javax.swing.Icon

class MakefileManager : ExternalSystemManager<MakefileProjectSettings, MakefileSettingsListener, MakefileSettings, MakefileLocalSettings, MakefileExecutionSettings>, ExternalSystemConfigurableAware, ExternalSystemUiAware, ExternalSystemAutoImportAware, StartupActivity {

  /**
   * Wraps MakefileAutoImportAware in the platform's caching adapter so repeated path lookups can
   * be answered from cache. Both auto-import overrides at the end delegate to this one instance.
   */
  private val myCachingAutoImport = CachingExternalSystemAutoImportAware(MakefileAutoImportAware())

  override fun getSystemId(): ProjectSystemId {
    return ID
  }

  /**
   * Returns a function rather than a settings object, so the framework looks up the project's
   * settings service each time it applies the function.
   */
  override fun getSettingsProvider(): Function<Project, MakefileSettings> {
    return Function { project -> MakefileSettings.getInstance(project) }
  }

  override fun getLocalSettingsProvider(): Function<Project, MakefileLocalSettings> {
    return Function { project -> MakefileLocalSettings.getInstance(project) }
  }

  /**
   * The pair holds the project first and the external project path second. A new facade is built
   * from them on every call and then converted to execution settings.
   */
  override fun getExecutionSettingsProvider(): Function<Pair<Project, String>, MakefileExecutionSettings> {
    return Function { pair -> MakefileSettingsFacade(pair.first, pair.second).asExecutionSettings() }
  }

  /**
   * Returns a class rather than an instance because the framework creates the resolver itself. The
   * task manager below follows the same rule.
   */
  override fun getProjectResolverClass(): Class<out ExternalSystemProjectResolver<MakefileExecutionSettings>> {
    return MakefileProjectResolver::class.java
  }

  override fun getTaskManagerClass(): Class<out ExternalSystemTaskManager<MakefileExecutionSettings>> {
    return MakefileTaskManager::class.java
  }

  override fun getExternalProjectDescriptor(): FileChooserDescriptor {
    return FILE_CHOOSER_DESCRIPTOR
  }

  /**
   * Each call builds a new settings page for the given project.
   */
  override fun getConfigurable(project: Project): Configurable {
    return MakefileConfigurable(project)
  }

  /**
   * Falls back to the platform's default naming. A null rootProjectPath is passed through
   * unchanged.
   */
  override fun getProjectRepresentationName(targetProjectPath: String, rootProjectPath: String?): String {
    return ExternalSystemApiUtil.getProjectRepresentationName(targetProjectPath, rootProjectPath)
  }

  /**
   * Uses the same makefile-only chooser as the linking dialog, so both dialogs accept the same
   * files.
   */
  override fun getExternalProjectConfigDescriptor(): FileChooserDescriptor? {
    return FILE_CHOOSER_DESCRIPTOR
  }

  override fun getProjectIcon(): Icon? {
    return AllIcons.Nodes.IdeaProject
  }

  override fun getTaskIcon(): Icon? {
    return ExternalSystemIcons.Task
  }

  /**
   * Only onToolchainChanged is overridden, so other settings events keep the adapter's default
   * handling.
   */
  override fun runActivity(project: Project) {
    val connection = project.messageBus.connect()
    connection.subscribe(MakefileSettings.getInstance(project).changesTopic, object : MakefileSettingsAdapter() {
      override fun onToolchainChanged(oldToolchainName: String?, newToolchainName: String?) {
        MakefileLog.LOG.debug("Makefile toolchain changed from: $oldToolchainName to: $newToolchainName")
        // Reads the linked projects inside the callback, not at subscription time, so projects
        // linked after startup are also marked.
        for (projectSettings in MakefileSettings.getInstance(project).linkedProjectsSettings) {
          ExternalProjectsManager.getInstance(project).externalProjectsWatcher.markDirty(projectSettings.externalProjectPath)
        }
      }
    })
  }

  /**
   * Adds nothing to the parameters of the remote process.
   */
  override fun enhanceRemoteProcessing(parameters: SimpleJavaParameters) {
  }

  /**
   * A null result means the changed path belongs to no linked Makefile project.
   */
  override fun getAffectedExternalProjectPath(changedFileOrDirPath: String, project: Project): String? {
    return myCachingAutoImport.getAffectedExternalProjectPath(changedFileOrDirPath, project)
  }

  override fun getAffectedExternalProjectFiles(projectPath: String?, project: Project): List<File> {
    return myCachingAutoImport.getAffectedExternalProjectFiles(projectPath, project)
  }

  companion object {

    /**
     * Constructor flags allow selecting single files only, with no folders, jars or multiple
     * selection.
     */
    private val FILE_CHOOSER_DESCRIPTOR: FileChooserDescriptor = object : FileChooserDescriptor(true, false, false, false, false, false) {
      override fun isFileSelectable(file: VirtualFile?): Boolean {
        // A file must pass the base check and be non-null before MakefileUtil.isMakefile is
        // consulted. For example, a plain source file passes the base check but fails isMakefile.
        return super.isFileSelectable(file) && file != null && MakefileUtil.isMakefile(file)
      }
    }
  }
}
