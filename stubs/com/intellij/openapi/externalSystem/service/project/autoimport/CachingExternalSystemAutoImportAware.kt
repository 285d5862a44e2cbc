// Stand-in of CLion for running the Makefile plug-in outside it: auto-import awareness wrapper (plainly delegates).
package com.intellij.openapi.externalSystem.service.project.autoimport

import com.intellij.openapi.externalSystem.ExternalSystemAutoImportAware
import com.intellij.openapi.project.Project
import java.io.File

class CachingExternalSystemAutoImportAware(private val delegate: ExternalSystemAutoImportAware) : ExternalSystemAutoImportAware {
  override fun getAffectedExternalProjectPath(changedFileOrDirPath: String, project: Project): String? =
    delegate.getAffectedExternalProjectPath(changedFileOrDirPath, project)

  override fun getAffectedExternalProjectFiles(projectPath: String?, project: Project): List<File> =
    delegate.getAffectedExternalProjectFiles(projectPath, project)
}
