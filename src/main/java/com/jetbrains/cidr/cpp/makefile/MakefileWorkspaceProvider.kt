/*
 * Plugs the Makefile workspace into the CIDR workspace lookup by returning the project's
 * MakefileWorkspace, which may be null.
 */
package com.jetbrains.cidr.cpp.makefile

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.project.workspace.CidrWorkspaceProvider

class MakefileWorkspaceProvider : CidrWorkspaceProvider {
  override fun getWorkspace(project: Project): MakefileWorkspace? = MakefileWorkspace.getInstance(project)
}
