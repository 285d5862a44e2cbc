/*
 * Defines the message-bus listener for Makefile settings. It adds a toolchain-change callback to
 * the standard external-system settings events, and subscribers register through TOPIC.
 */
package com.jetbrains.cidr.cpp.makefile.settings

import com.intellij.openapi.externalSystem.settings.ExternalSystemSettingsListener
import com.intellij.util.messages.Topic

interface MakefileSettingsListener : ExternalSystemSettingsListener<MakefileProjectSettings> {

    fun onToolchainChanged(oldToolchainName: String?, newToolchainName: String?)

    companion object {
        val TOPIC: Topic<MakefileSettingsListener> =
            Topic.create("Makefile project specific settings", MakefileSettingsListener::class.java)
    }
}
