// Stand-in of CLion for running the Makefile plug-in outside it: a toolchain environment problem as a build issue.
package com.jetbrains.cidr.execution.build.issue

import com.intellij.build.issue.BuildIssue
import com.intellij.build.issue.BuildIssueQuickFix
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable

class EnvironmentIssue(problem: String) : BuildIssue {
  override val title: String = problem
  override val description: String = problem
  override val quickFixes: List<BuildIssueQuickFix> = emptyList()
  override fun getNavigatable(project: Project): Navigatable? = null
}
