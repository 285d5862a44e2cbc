// Stand-in of CLion for running the Makefile plug-in outside it: build issues and their quick fixes.
package com.intellij.build.issue

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import java.util.concurrent.CompletableFuture

interface BuildIssue {
  val title: String
  val description: String
  val quickFixes: List<BuildIssueQuickFix>
  fun getNavigatable(project: Project): Navigatable?
}

interface BuildIssueQuickFix {
  val id: String
  fun runQuickFix(project: Project, dataContext: DataContext): CompletableFuture<*>
}
