/*
 * Adapts a MakefileError to the BuildIssue shape, taking its title, description and quick fixes
 * from the error.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.issues

import com.intellij.build.issue.BuildIssue
import com.intellij.build.issue.BuildIssueQuickFix
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileError

class MakefileResolverIssue(val error: MakefileError) : BuildIssue {
  /**
   * These are initializers, so values that the error computes in getters are read once, here.
   */
  override val title: String = error.description
  /**
   * Falls back to the short description when there are no details, so the description is never
   * null.
   */
  override val description: String = error.details ?: error.description
  /**
   * No location is offered, so the issue never navigates anywhere.
   */
  override fun getNavigatable(project: Project): Navigatable? = null
  override val quickFixes: List<BuildIssueQuickFix> = error.quickFixes
}
