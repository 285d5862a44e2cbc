/*
 * Reports a critical constructor failure for remote setups, with a detail text and one quick fix
 * that opens settings.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.intellij.build.issue.BuildIssueQuickFix
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.project.resolver.issues.MakefileOpenSettingsQuickFix

internal class RemoteNotSupportedFailure : CriticalConstructorFailure(MakefileBundle.message("remote.not.supported.title")) {
    /**
     * Uses the same bundle key as the title passed to the superclass, so the description and the
     * title match.
     */
    override val description = MakefileBundle.message("remote.not.supported.title")
    /**
     * The details text embeds the FIX_ID of the quick fix listed below.
     */
    override val details = MakefileBundle.message("remote.not.supported.description",
            MakefileOpenSettingsQuickFix.FIX_ID
    )
    override val quickFixes: List<BuildIssueQuickFix> = listOf(MakefileOpenSettingsQuickFix())
}
