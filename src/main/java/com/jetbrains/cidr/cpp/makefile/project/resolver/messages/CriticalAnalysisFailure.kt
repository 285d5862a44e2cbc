/*
 * An analysis error marked as critical, whose details add a settings hint and which offers one
 * quick fix that opens the settings.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.intellij.build.issue.BuildIssueQuickFix
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.project.resolver.issues.MakefileOpenSettingsQuickFix

open class CriticalAnalysisFailure(message: String, cause: Throwable? = null) : AnalysisError(message, cause), MakefileCriticalFailure {
  /**
   * Passes the inherited details (null when there is no cause) and the quick-fix id as message
   * arguments.
   */
  override val details: String?
    get() = MakefileBundle.message("analysis.critical.failure.check.settings.quick.fix", super.details, "makefile.open.settings.quick.fix")

  /**
   * Builds a new `MakefileOpenSettingsQuickFix` instance on each access.
   */
  override val quickFixes: List<BuildIssueQuickFix>
    get() = listOf(MakefileOpenSettingsQuickFix())
}
