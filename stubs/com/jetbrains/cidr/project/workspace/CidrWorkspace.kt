// Stand-in of CLion for running the Makefile plug-in outside it: CLion project workspaces and their providers.
package com.jetbrains.cidr.project.workspace

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

abstract class CidrWorkspace(val myProject: Project) {
  /** The project folder of the workspace: the project's base path until [initialize]d. */
  var projectPath: Path = Paths.get(myProject.basePath ?: ".")
    private set

  var isInitialized: Boolean = false
    private set

  open fun initialize(projectDir: File) {
    projectPath = projectDir.toPath()
    isInitialized = true
  }
}

interface WorkspaceWithEnvironment {
  fun getEnvironment(): List<CidrToolEnvironment>
}

/** Registered as `com.intellij.cidr.project.workspaceProvider`. */
interface CidrWorkspaceProvider {
  fun getWorkspace(project: Project): CidrWorkspace?
}
