/*
 * Build-output quick fix that opens a fixed URL in the browser; its id appends the URL to a
 * constant prefix, so fixes for different URLs get distinct ids.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.issues

import com.intellij.build.issue.BuildIssueQuickFix
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture

class MakefileBrowseQuickFix(private val url: String) : BuildIssueQuickFix {
  override val id: String
    get() = "$FIX_ID$url"

  override fun runQuickFix(project: Project, dataContext: DataContext): CompletableFuture<Any> {
    BrowserUtil.open(url)
    // The future is already complete with null, so callers never wait on the browser.
    return CompletableFuture.completedFuture(null)
  }

  companion object {
    private const val FIX_ID = "makefile.browse.quick.fix."
  }
}
