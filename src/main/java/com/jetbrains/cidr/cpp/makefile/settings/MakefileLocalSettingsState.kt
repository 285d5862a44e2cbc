/*
 * A serializable data class holding two optional workspace settings; its generated copy() gives
 * MakefileLocalSettings independent snapshots.
 */
package com.jetbrains.cidr.cpp.makefile.settings

import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemLocalSettings
import java.io.Serializable

data class MakefileLocalSettingsState(var toolchainName: String? = null,
                                      var compDBGenerator: String? = null) :
  AbstractExternalSystemLocalSettings.State(), Serializable {
  companion object {
    private const val serialVersionUID = 1L
  }
}
