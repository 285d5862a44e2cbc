/*
 * Holds per-project Makefile workspace state that resolves a C++ toolchain environment rooted at
 * the workspace's project path and exposes the build targets. The environment getter reads the
 * toolchain name from local settings and goes through the one-argument createEnvironment, which
 * turns any recorded problem or a missing result into an exception instead of returning null.
 * getEnvironment wraps that single environment in a list.
 */
package com.jetbrains.cidr.cpp.makefile

import com.intellij.execution.ExecutionException
import com.intellij.openapi.components.State
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildTarget
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildTargetsManager
import com.jetbrains.cidr.cpp.makefile.settings.MakefileLocalSettings
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.external.system.workspace.ExternalWorkspace
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.project.workspace.WorkspaceWithEnvironment
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import kotlin.jvm.JvmStatic

@State(name = "MakefileWorkspace")
class MakefileWorkspace(project: Project) : ExternalWorkspace(project), WorkspaceWithEnvironment {

  companion object {
    @JvmStatic
    fun getInstance(project: Project): MakefileWorkspace {
      // Fetched as a project component, so each project has its own instance.
      return project.getComponent(MakefileWorkspace::class.java)
    }
  }

  override val clientKey
    get() = "Makefile"

  override fun createEnvironment(
    project: Project?,
    toolchainNameOrNullForDefault: String?,
    problems: EnvironmentProblems,
    checkIfFunctional: Boolean,
    onMissingToolchain: Runnable?
  ): CPPEnvironment? {
    // Resolves the toolchain against the workspace's projectPath rather than any path from the
    // caller.
    return CPPToolchains.createCPPEnvironment(
      project, projectPath.toFile(), toolchainNameOrNullForDefault, problems, checkIfFunctional, onMissingToolchain)
  }

  /**
   * Passes checkIfFunctional false and no missing-toolchain callback, then fails if any problem
   * was recorded or no environment came back. throwAsExecutionException is called first, and the
   * generic no-environment exception follows it in any case, so this method never returns null.
   */
  fun createEnvironment(toolchainNameOrNullForDefault: String?): CPPEnvironment {
    val problems = EnvironmentProblems()
    val context = createEnvironment(myProject, toolchainNameOrNullForDefault, problems, false, null)
    if (problems.hasProblems() || context == null) {
      problems.throwAsExecutionException()
      throw ExecutionException(MakefileBundle.message("error.no.environment"))
    }
    return context
  }

  val targets: List<MakefileBuildTarget>
    get() {
      // Looked up from the targets manager service on each access; nothing is cached here.
      return myProject.getService(MakefileBuildTargetsManager::class.java).targets
    }

  /**
   * Computed anew on every read from the toolchain named in local settings, so each read can throw
   * ExecutionException.
   */
  val environment: CPPEnvironment
    get() {
      val localSettings = MakefileLocalSettings.getInstance(myProject)
      return createEnvironment(localSettings.toolchainName)
    }

  /**
   * Always a single-element list, and it throws whatever reading environment throws.
   */
  override fun getEnvironment(): List<CidrToolEnvironment> = listOf<CidrToolEnvironment>(environment)

}
