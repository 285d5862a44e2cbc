// Stand-in of CLion for running the Makefile plug-in outside it: running a build process and reporting its result.
package com.jetbrains.cidr.execution.build

import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import org.jetbrains.concurrency.AsyncPromise
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture

enum class CidrBuildTaskType { BUILD, CLEAN }

class CidrBuildEvent<T : CidrBuildConfiguration>(
  val buildConfiguration: T,
  val taskType: CidrBuildTaskType = CidrBuildTaskType.BUILD,
)

interface CidrBuildConfigurationProvider {
  fun getBuildableConfigurations(project: Project): List<CidrBuildConfiguration>
  fun getCleanableConfigurations(project: Project): List<CidrBuildConfiguration>
}

object CidrBuild {
  class BuildContext(
    val project: Project,
    val buildConfiguration: CidrBuildConfiguration,
    val taskType: CidrBuildTaskType,
    val taskName: String,
    val progressTitle: String,
  ) {
    lateinit var processHandler: ProcessHandler

    /** true iff the build process exited with 0. */
    val result = CompletableFuture<Boolean>()

    fun error(ex: Throwable) = finish(false, "build | Build failed: ${ex.message ?: ex}")

    // The console shows the end before anyone waiting for the result goes on
    @Synchronized
    internal fun finish(success: Boolean, message: String) {
      if (result.isDone) return
      println(message)
      result.complete(success)
    }
  }

  // Runs [start], which starts the build process (asynchronously); the result completes when the build ends.
  @JvmStatic
  fun execute(project: Project, context: BuildContext, start: () -> Unit): CompletableFuture<Boolean> {
    try {
      start()
    }
    catch (e: Throwable) {
      context.error(e)
    }
    return context.result
  }

  @JvmStatic
  fun startProcess(project: Project, context: BuildContext, listeners: List<ProcessListener>) {
    val handler = context.processHandler
    listeners.forEach(handler::addProcessListener)
    handler.addProcessListener(object : ProcessAdapter() {
      override fun processTerminated(event: ProcessEvent) {
        val success = event.exitCode == 0
        context.finish(success, if (success) "build | Build finished" else "build | Build failed")
      }
    })
    handler.startNotify()
  }
}

object CidrBuildUtil {
  @JvmStatic
  fun handleProjectTaskResults(result: CompletableFuture<Boolean>, promise: AsyncPromise<ProjectTaskRunner.Result>) {
    result.whenComplete { success, error ->
      promise.setResult(when {
        error is CancellationException -> TaskRunnerResults.ABORTED
        success == true -> TaskRunnerResults.SUCCESS
        else -> TaskRunnerResults.FAILURE
      })
    }
  }
}
