/*
 * Critical failure whose title and description use the same bundle string, while its details come
 * from a separate one.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.intellij.build.issue.BuildIssueQuickFix
import com.jetbrains.cidr.cpp.makefile.MakefileBundle

class ClangdDisabledFailure :
  CriticalConstructorFailure(MakefileBundle.message("clangd.disabled.title")) {
  override val description: String = MakefileBundle.message("clangd.disabled.title")
  override val details: String = MakefileBundle.message("clangd.disabled.description")
  /**
   * No quick fixes are offered; this replaces any inherited list.
   */
  override val quickFixes: List<BuildIssueQuickFix> = emptyList()
}
