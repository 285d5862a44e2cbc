/*
 * Contract for errors shown to users: a description, optional details, and quick fixes that
 * default to none.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.intellij.build.issue.BuildIssueQuickFix

interface MakefileError {
  val description: String
  val details: String?
  val quickFixes: List<BuildIssueQuickFix> get() = emptyList()
}
