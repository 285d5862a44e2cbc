// Stand-in of CLion for running the Makefile plug-in outside it: the build console and build settings of CLion.
package com.jetbrains.cidr.cpp.execution.build

import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.cidr.execution.build.CidrBuild
import com.jetbrains.cidr.execution.build.CidrBuildEvent
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File

/** Number of parallel build jobs by default. */
val defaultBuildProcesses: Int
  get() = Runtime.getRuntime().availableProcessors()

// The build console: prints the task name and the command line, then every line of the build process' output.
fun createBuildConsole(
  project: Project,
  environment: CidrToolEnvironment,
  workDir: File,
  taskName: String,
  description: String,
  sessionId: Any,
  context: CidrBuild.BuildContext,
) {
  println("build | $taskName")
  (context.processHandler as? BaseProcessHandler<*>)?.let { println("build | ${it.commandLine}") }
  context.processHandler.addProcessListener(object : ProcessAdapter() {
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
      event.text.removeSuffix("\n").split('\n').forEach { println("build | $it") }
    }
  })
}

object CLionBuildUtil {
  @JvmStatic
  fun buildDescription(configurationName: String?, action: String, targetName: String?, details: String?): String =
    listOfNotNull(configurationName, action, targetName, details).joinToString(" ")
}

object CLionBuildToolWindowActivator {
  interface Contributor {
    fun shouldActivate(event: CidrBuildEvent<*>): Boolean
  }
}
