/*
 * Build-output quick fix that opens the Makefile settings for the given project through
 * MkOpenSettingsAction and ignores the data context.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.issues

import com.intellij.build.issue.BuildIssueQuickFix
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.actions.MkOpenSettingsAction
import java.util.concurrent.CompletableFuture

class MakefileOpenSettingsQuickFix : BuildIssueQuickFix {
  /**
   * Every instance reports the same id, unlike the browse fix, whose id includes its URL.
   */
  override val id: String
    get() = FIX_ID

  override fun runQuickFix(project: Project, dataContext: DataContext): CompletableFuture<Any> {
    MkOpenSettingsAction.openSettings(project)
    // Returns a future that is already completed with null, so there is nothing to await.
    return CompletableFuture.completedFuture(null)
  }

  companion object {
    const val FIX_ID: String = "makefile.open.settings.quick.fix"
  }
}
