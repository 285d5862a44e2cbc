/*
 * Wraps an external-system settings listener and forwards its callbacks through the platform's
 * delegating base class. It adds the Makefile toolchain-change callback as a no-op that subclasses
 * can override.
 */
package com.jetbrains.cidr.cpp.makefile.settings

import com.intellij.openapi.externalSystem.settings.DelegatingExternalSystemSettingsListener
import com.intellij.openapi.externalSystem.settings.ExternalSystemSettingsListener

open class MakefileDelegatingSettingsAdapter(
  delegate: ExternalSystemSettingsListener<MakefileProjectSettings>
) : DelegatingExternalSystemSettingsListener<MakefileProjectSettings>(delegate), MakefileSettingsListener {

  override fun onToolchainChanged(oldToolchainName: String?, newToolchainName: String?) {
    // Do nothing by default
  }
}
