/*
 * Holds a project's Makefile settings as a persistent component built on the platform's
 * external-system settings base. State is saved by filling a fresh state object, and loaded back
 * after a migration step. If migration changed the state, every external project is marked dirty.
 * Listeners subscribe through the project message bus, wrapped in an adapter.
 */
package com.jetbrains.cidr.cpp.makefile.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManager
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings
import com.intellij.openapi.externalSystem.settings.ExternalSystemSettingsListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import kotlin.jvm.JvmStatic

@State(name = "MakefileSettings")
class MakefileSettings(project: Project)
  : AbstractExternalSystemSettings<
  MakefileSettings,
  MakefileProjectSettings,
  MakefileSettingsListener>(MakefileSettingsListener.TOPIC, project)
  , PersistentStateComponent<MakefileSettingsState> {

  override fun copyExtraSettingsFrom(settings: MakefileSettings) = Unit

  override fun checkSettings(old: MakefileProjectSettings, current: MakefileProjectSettings) {
    // The old and current values are not compared here; the check goes to the local settings,
    // which report through this component's publisher.
    MakefileLocalSettings.getInstance(project).checkSettings(publisher)
  }

  override fun getState(): MakefileSettingsState {
    return MakefileSettingsState().also{ fillState(it) }
  }

  override fun loadState(state: MakefileSettingsState) {
    val migratedState = state.migrate()
    super.loadState(migratedState)

    // Dirty marking depends on equals, so it runs only when migration returned a state unequal to
    // the one loaded.
    if (state != migratedState) {
      ExternalProjectsManager.getInstance(project)
        .externalProjectsWatcher.markDirtyAllExternalProjects()
    }
  }

  fun subscribe(listener: ExternalSystemSettingsListener<MakefileProjectSettings>) {
    // The adapter forwards events on this topic to the given listener.
    project.messageBus.connect().subscribe(MakefileSettingsListener.TOPIC, MakefileDelegatingSettingsAdapter(listener))
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): MakefileSettings = project.service()

    @JvmStatic
    fun default(): MakefileSettings = getInstance(ProjectManager.getInstance().defaultProject)
  }
}
