/*
 * Base listener whose toolchain-change callback does nothing, for subclasses to override.
 */
package com.jetbrains.cidr.cpp.makefile.settings

open class MakefileSettingsAdapter : MakefileSettingsListener {
  override fun onToolchainChanged(oldToolchainName: String?, newToolchainName: String?) {
    // Do nothing by default
  }
}
