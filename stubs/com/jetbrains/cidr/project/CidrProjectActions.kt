// Stand-in of CLion for running the Makefile plug-in outside it: CLion project actions and root configuration.
package com.jetbrains.cidr.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspaceProvider
import java.io.File

object CidrProjectAction {
  private val PROVIDER_EP = ExtensionPointName<CidrWorkspaceProvider>("com.intellij.cidr.project.workspaceProvider")

  /** The initialized workspaces of the event's project. */
  @JvmStatic
  fun getActionWorkspaces(e: AnActionEvent): List<CidrWorkspace> {
    val project = e.project ?: return emptyList()
    return PROVIDER_EP.extensionList.mapNotNull { it.getWorkspace(project) }.filter { it.isInitialized }
  }
}

/** Changing the project's content root needs a file chooser; nothing to do headless. */
open class CidrChangeProjectContentRootAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}
}

class CidrRootConfiguration {
  val excludeRoots: MutableList<File> = mutableListOf()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CidrRootConfiguration = project.getService(CidrRootConfiguration::class.java)
  }
}
