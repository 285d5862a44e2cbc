// Stand-in of CLion for running the Makefile plug-in outside it: the project and the project manager.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentContainer
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import java.io.File
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

interface Project : UserDataHolder {
  val name: String
  val basePath: String?
  val messageBus: MessageBus
  val isDisposed: Boolean
  val isDefault: Boolean

  fun <T> getService(serviceClass: Class<T>): T

  fun <T> getComponent(interfaceClass: Class<T>): T

  companion object {
    const val DIRECTORY_STORE_FOLDER = ".idea"
  }
}

internal class ProjectImpl(
  override val name: String,
  override val basePath: String?,
  override val isDefault: Boolean,
) : UserDataHolderBase(), Project {
  private val services = ComponentContainer(this)
  override val messageBus = MessageBus(this)
  /**
   * Always false because projects here are never closed, whereas IntelliJ's turns true once the
   * project is disposed.
   */
  override val isDisposed: Boolean get() = false

  override fun <T> getService(serviceClass: Class<T>): T = services.getService(serviceClass)

  override fun <T> getComponent(interfaceClass: Class<T>): T = getService(interfaceClass)

  override fun toString() = "Project '$name'"
}

class ProjectManager private constructor() {
  private val projects = CopyOnWriteArrayList<Project>()

  val defaultProject: Project by lazy { ProjectImpl("Default", null, true) }

  val openProjects: Array<Project> get() = projects.toTypedArray()

  /** Creates the project of that folder, then runs the plug-in's startup activities. */
  fun openProject(basePath: Path): Project {
    val dir = basePath.toAbsolutePath().normalize()
    val project = ProjectImpl(dir.fileName?.toString() ?: dir.toString(), dir.toString().replace(File.separatorChar, '/'), false)
    projects += project
    // Both kinds run at once in this call, and in this order; IntelliJ runs post-startup
    // activities later, after the project has opened.
    for (ep in listOf("com.intellij.startupActivity", "com.intellij.postStartupActivity")) {
      ExtensionPointName<StartupActivity>(ep).extensionList.forEach { it.runActivity(project) }
    }
    return project
  }

  companion object {
    private val instance = ProjectManager()

    @JvmStatic
    fun getInstance(): ProjectManager = instance
  }
}
