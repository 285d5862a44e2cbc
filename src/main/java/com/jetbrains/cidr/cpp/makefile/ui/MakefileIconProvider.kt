/*
 * Gives IntelliJ's external-system UI the Makefile-specific icon to show as its reload icon.
 */
package com.jetbrains.cidr.cpp.makefile.ui

import com.intellij.openapi.externalSystem.ui.ExternalSystemIconProvider
import icons.ClionMakefileIcons
import javax.swing.Icon

class MakefileIconProvider : ExternalSystemIconProvider {
    override val reloadIcon: Icon = ClionMakefileIcons.MakefileLoadChanges
}
