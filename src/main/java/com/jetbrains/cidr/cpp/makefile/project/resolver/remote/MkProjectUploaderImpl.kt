/*
 * Copies a Makefile project's sources to a remote host. `upload` first checks that the environment
 * is remote and not WSL. It then tells the stage listener it has started, gathers the excluded
 * root paths if a registry flag allows, and syncs the project directory to that one host.
 * `onFinished` sits in a `finally` block, so it runs even when the sync throws.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.remote

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAware
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefilePipelineStageListener
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkProjectUploader
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.project.CidrRootConfiguration
import com.jetbrains.cidr.system.RemoteProjectUtil
import java.io.File

internal class MkProjectUploaderImpl(
  private val resolverState: MakefileResolverState,
  private val stageListener: MakefilePipelineStageListener,
  private val progressIndicator: ProgressIndicator,
) : MkProjectUploader, MkEnvironmentAware {

  override val environment: CPPEnvironment
    get() = resolverState.environment

  override fun upload() {
    val environment = environment

    // `require` throws `IllegalArgumentException` before `onStarted`, so for a local host or a WSL
    // toolset the listener gets no callbacks at all.
    require(environment.hostMachine.isRemote && !environment.toolSet.isWSL)

    stageListener.onStarted()
    try {
      val excludes = mutableListOf<String>()
      // When this flag is off, `excludes` stays empty and every root is synced.
      if (Registry.`is`("clion.remote.mark.dir.excluded")) {
        // The exclude roots are read inside a platform read action, and the `Computable` returns
        // them to this thread.
        val roots = ApplicationManager.getApplication().runReadAction(Computable {
          CidrRootConfiguration.getInstance(resolverState.project).excludeRoots
        })
        for (root: File in roots) {
          excludes.add(root.path)
        }
      }
      // The only target is the current environment, sent as a one-element list, with the project
      // path as the directory to sync.
      RemoteProjectUtil.syncToHosts(
        listOf(environment),
        resolverState.project,
        resolverState.projectPath.toString(),
        excludes,
        progressIndicator
      )
    } finally {
      stageListener.onFinished(true)
    }
  }
}
