// Stand-in of CLion for running the Makefile plug-in outside it: host machines that run the toolchain's processes.
package com.jetbrains.cidr.system

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessNotCreatedException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment

abstract class HostMachine {
  abstract val isRemote: Boolean

  fun createProcess(commandLine: GeneralCommandLine, colored: Boolean, usePty: Boolean, killable: Boolean,
                    splitLines: Boolean): BaseProcessHandler<*> =
    try {
      // The colored, usePty, killable and splitLines flags are ignored here, and every process
      // gets a plain OSProcessHandler; CLion chooses the kind of handler by them.
      OSProcessHandler(commandLine)
    }
    catch (e: ProcessNotCreatedException) {
      throw e
    }
    catch (e: ExecutionException) {
      throw ProcessNotCreatedException(e.message ?: "Cannot run ${commandLine.commandLineString}", e, commandLine)
    }

  fun killProcessTree(handler: ProcessHandler) {
    handler.destroyProcess()
  }
}

class LocalHost : HostMachine() {
  override val isRemote: Boolean get() = false
}

/** A remote host that runs its processes on this machine and records what it was asked to upload. */
class RemoteHost(val name: String) : HostMachine() {
  private val synced = mutableListOf<Pair<String, List<String>>>()

  override val isRemote: Boolean get() = true

  val syncedPaths: List<Pair<String, List<String>>> get() = synced

  internal fun sync(path: String, excludes: List<String>) {
    synced += path to excludes
    val excluding = if (excludes.isEmpty()) "" else " (excluding ${excludes.joinToString(", ")})"
    println("ide | upload $path$excluding to $name")
  }
}

object RemoteProjectUtil {
  fun syncToHosts(environments: List<CPPEnvironment>, project: Project, path: String, excludes: List<String>,
                  indicator: ProgressIndicator) {
    environments.mapNotNull { it.hostMachine as? RemoteHost }.distinct().forEach { it.sync(path, excludes) }
  }
}
