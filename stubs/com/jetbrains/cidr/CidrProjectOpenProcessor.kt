// Stand-in of CLion for running the Makefile plug-in outside it: base of CLion's project open processors.
package com.jetbrains.cidr

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

/** Registered as `com.intellij.projectOpenProcessor`; [helper] finds and opens the project file. */
abstract class CidrProjectOpenProcessor(helper: ProjectOpenFileHelper<*>) {
  abstract fun getName(): String

  abstract fun getIcon(): Icon

  open fun canOpenProject(file: VirtualFile): Boolean = true

  abstract fun doOpenProject(virtualFile: VirtualFile, projectToClose: Project?, forceOpenInNewFrame: Boolean): Project?

  /** Opens the project of [file] as CLion's "Open" does. */
  fun openProjectAndFile(file: VirtualFile): Project? = doOpenProject(file, null, false)
}
