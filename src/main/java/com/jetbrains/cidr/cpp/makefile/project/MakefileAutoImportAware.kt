/*
 * Maps a changed makefile to the linked project that contains it, and lists which known makefile
 * names in a project directory are tracked for auto-import, with both checks going through
 * MakefileUtil.isMakefile.
 */
package com.jetbrains.cidr.cpp.makefile.project

import com.intellij.openapi.externalSystem.ExternalSystemAutoImportAware
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.cpp.makefile.MAKEFILE_NAMES
import com.jetbrains.cidr.cpp.makefile.MakefileUtil
import java.io.File

class MakefileAutoImportAware : ExternalSystemAutoImportAware {

  override fun getAffectedExternalProjectPath(changedFileOrDirPath: String, project: Project): String? {
    val changedFile = File(changedFileOrDirPath)
    if (!MakefileUtil.isMakefile(changedFile)) {
      return null
    }

    // Settings without a path are dropped. When linked projects nest, the first one in settings
    // order wins, and a non-strict isAncestor also matches the path itself.
    val externalProjects = MakefileUtil.linkedProjectSettings(project).mapNotNull { it.externalProjectPath }
    if (externalProjects.isEmpty()) return null

    // pick the linked project that contains the changed makefile
    return externalProjects.firstOrNull { FileUtil.isAncestor(File(it), changedFile, false) }
  }

  override fun getAffectedExternalProjectFiles(projectPath: String?, project: Project): List<File> {
    return MAKEFILE_NAMES
      .map {
        // Checks for cancellation once per candidate name and throws if the task was cancelled.
        ProgressManager.checkCanceled()
        File(projectPath, it)
      }
      .filter { MakefileUtil.isMakefile(it) }
  }
}
