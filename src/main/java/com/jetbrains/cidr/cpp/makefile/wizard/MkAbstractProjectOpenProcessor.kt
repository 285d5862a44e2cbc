/*
 * Decides whether a file or directory can open as a Makefile project, and opens it. Both paths
 * first resolve a supported Makefile through one shared helper. An already open project in that
 * directory is reused. Otherwise the processor asks for a trust choice, opens a new project
 * carrying the Makefile spec, sets its trust, runs the subclass callback and links the Makefile's
 * directory. Subclasses can change only the trust check and the callback.
 */
package com.jetbrains.cidr.cpp.makefile.wizard

import com.intellij.ide.impl.OpenUntrustedProjectChoice
import com.intellij.ide.impl.setTrusted
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.cidr.CidrProjectOpenProcessor
import com.jetbrains.cidr.ProjectOpenFileHelper
import com.jetbrains.cidr.cpp.makefile.MAKEFILE_NAMES
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.MakefileUtil
import icons.ClionMakefileIcons
import javax.swing.Icon

abstract class MkAbstractProjectOpenProcessor : CidrProjectOpenProcessor(helper) {

  // By default the project is imported as trusted; subclasses may ask the user instead.
  @RequiresEdt
  protected open fun checkTrustedState(virtualFile: VirtualFile): OpenUntrustedProjectChoice {
    return OpenUntrustedProjectChoice.IMPORT
  }

  final override fun getName(): String = MakefileBundle.message("external.system.name")

  /**
   * Runs inside the open callback after trust has been set; its result goes back to the helper's
   * openProject callback.
   */
  protected open val beforeOpenCallback: (Project) -> Boolean = { _ -> true }

  /**
   * With no supported Makefile this returns false; otherwise the base check runs on the Makefile,
   * not on the given file.
   */
  final override fun canOpenProject(file: VirtualFile): Boolean =
    helper.findSupportedSubFile(file)?.let { makefile ->
      super.canOpenProject(makefile)
    } ?: false

  final override fun doOpenProject(virtualFile: VirtualFile, projectToClose: Project?, forceOpenInNewFrame: Boolean): Project? =
    helper.findSupportedSubFile(virtualFile)?.let { makefile ->
      MakefileLog.LOG.assertTrue(!makefile.isDirectory)

      val existingProject = helper.openExistingProjectInDirectory(makefile, projectToClose, forceOpenInNewFrame)

      return@let if (existingProject != null) existingProject
      else {
        val spec = MkOpenProjectSpec(makefile = VfsUtilCore.virtualToIoFile(makefile))
        // Trust is asked for the file the user picked, and only when no open project was found, so
        // reusing a project never prompts.
        val untrustedProjectChoice = checkTrustedState(virtualFile)
        if (untrustedProjectChoice == OpenUntrustedProjectChoice.CANCEL) {
          return@let null
        }
        return@let helper
          .openProject(makefile, projectToClose, forceOpenInNewFrame, spec) { project ->
            project.setTrusted(untrustedProjectChoice == OpenUntrustedProjectChoice.IMPORT)
            beforeOpenCallback(project)
          }
          ?.also { project ->
            val externalProjectPath = makefile.parent
            MakefileUtil.linkMakefileProject(project, externalProjectPath)
          }
      }
    }

  final override fun getIcon(): Icon = ClionMakefileIcons.Makefile

  companion object {
    private val DATA_KEY: Key<MkOpenProjectSpec> = Key.create("MAKEFILE_TO_OPEN_KEY")
    internal val helper: ProjectOpenFileHelper<MkOpenProjectSpec> = ProjectOpenFileHelper(MAKEFILE_NAMES, DATA_KEY)
  }
}
