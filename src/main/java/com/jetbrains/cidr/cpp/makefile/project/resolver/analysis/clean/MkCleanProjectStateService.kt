/*
 * Persists the clean choice in the workspace file under MakefilesProjectLoadingState and exposes
 * it to `shouldClean` as `isCleanConfirmed`.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.clean

import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage

@State(name = "MakefilesProjectLoadingState",storages = [Storage("\$WORKSPACE_FILE\$")])
internal class MkCleanProjectStateService:
  SimplePersistentStateComponent<MkCleanProjectState>(MkCleanProjectState())
{
  /**
   * Reads and writes the stored `doClean` flag directly.
   */
  var isCleanConfirmed : Boolean
  get() =
    state.doClean
  set(value) {
    state.doClean = value
  }
}
