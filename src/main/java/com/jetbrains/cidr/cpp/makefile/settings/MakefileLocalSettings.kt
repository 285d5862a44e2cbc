/*
 * Keeps the per-workspace Makefile settings (toolchain name and compilation database generator) in
 * a state persisted to the workspace file, and keeps a snapshot of earlier values so that
 * toolchain changes can be reported. loadState stores a copy of the loaded state as the snapshot.
 * Each write through the delegated properties first puts the property's current value into the
 * snapshot, then updates the live state. checkSettings compares the snapshot's toolchain with the
 * live one and calls the listener only when they differ; it does not update the snapshot.
 */
package com.jetbrains.cidr.cpp.makefile.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemLocalSettings
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.ID
import java.util.concurrent.atomic.AtomicReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty

@State(name = "MakefileLocalSettings", storages = [Storage(value = StoragePathMacros.WORKSPACE_FILE)])
class MakefileLocalSettings(val project: Project) :
  AbstractExternalSystemLocalSettings<MakefileLocalSettingsState>(ID, project, MakefileLocalSettingsState()),
  PersistentStateComponent<MakefileLocalSettingsState> {

  /**
   * Snapshot of earlier values: loadState replaces it as a whole, and each setter patches one of
   * its properties.
   */
  private var oldState = AtomicReference(MakefileLocalSettingsState())

  var toolchainName by StringSettingDelegate(MakefileLocalSettingsState::toolchainName)

  var compDBGenerator by StringSettingDelegate(MakefileLocalSettingsState::compDBGenerator)

  override fun loadState(state: MakefileLocalSettingsState) {
    // A copy keeps later writes to the loaded object from changing the snapshot.
    oldState.getAndSet(state.copy())
    super.loadState(state)
  }

  fun checkSettings(publisher: MakefileSettingsListener) {
    val old = oldState.get().toolchainName
    val new = state.toolchainName
    // If the toolchain loads as null and is then set to "X", the listener gets
    // onToolchainChanged(null, "X"); setting it back to null records "X" as old, so the listener
    // then gets ("X", null).
    if (new != old) {
      publisher.onToolchainChanged(old, new)
    }
  }

  /**
   * Binds a property of this class to one nullable String field of the live state, so each setting
   * needs only a property reference.
   */
  private inner class StringSettingDelegate(private val stateProperty: KMutableProperty1<MakefileLocalSettingsState, String?>) :
    ReadWriteProperty<MakefileLocalSettings, String?> {
    override fun getValue(thisRef: MakefileLocalSettings,
                          property: KProperty<*>): String? {
      return stateProperty.get(state)
    }

    override fun setValue(thisRef: MakefileLocalSettings, property: KProperty<*>, value: String?) {
      ApplicationManager.getApplication().assertIsDispatchThread()
      // remember the value from before this change so checkSettings can compare against it
      val oldPropertyValue = stateProperty.get(state.copy())
      // The function patches a fresh copy instead of the stored object, so the update has no side
      // effects if updateAndGet has to run it again.
      oldState.updateAndGet { it ->
        val oldStateCopy = it.copy()
        stateProperty.set(oldStateCopy, oldPropertyValue)
        oldStateCopy
      }
      // The live state changes only after the snapshot holds the prior value.
      stateProperty.set(state, value)
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): MakefileLocalSettings = project.getService(MakefileLocalSettings::class.java)
  }
}
