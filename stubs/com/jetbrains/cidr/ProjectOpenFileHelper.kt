// Stand-in of CLion for running the Makefile plug-in outside it: finding a project file in a folder and opening its project.
package com.jetbrains.cidr

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

class ProjectOpenFileHelper<T>(private val names: List<String>, private val key: Key<T>) {

  /** The file itself if it has one of [names], else the folder's first child with one of them (in [names] order). */
  fun findSupportedSubFile(file: VirtualFile): VirtualFile? =
    if (file.isDirectory) names.firstNotNullOfOrNull { name -> file.findChild(name)?.takeIf { !it.isDirectory } }
    else file.takeIf { it.name in names }

  /** An already opened project of the file's folder. */
  fun openExistingProjectInDirectory(file: VirtualFile, projectToClose: Project?, forceOpenInNewFrame: Boolean): Project? {
    val dir = folder(file)
    return synchronized(OPENED) { OPENED.removeIf { it.isDisposed }; OPENED.firstOrNull { it.basePath?.let { path -> normalize(path) } == dir } }
  }

  fun openProject(file: VirtualFile, projectToClose: Project?, forceOpenInNewFrame: Boolean, spec: T,
                  beforeOpen: (Project) -> Boolean): Project? {
    val project = ProjectManager.getInstance().openProject(folder(file))
    synchronized(OPENED) { OPENED += project }
    project.putUserData(key, spec)
    return if (beforeOpen(project)) project else null
  }

  private fun folder(file: VirtualFile): Path = normalize((if (file.isDirectory) file else file.parent).path)

  private fun normalize(path: String): Path = Path.of(path).toAbsolutePath().normalize()

  private companion object {
    val OPENED = mutableListOf<Project>()
  }
}
