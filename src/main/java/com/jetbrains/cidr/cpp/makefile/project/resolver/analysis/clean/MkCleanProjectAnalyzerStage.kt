/*
 * Runs make's clean targets as one pipeline stage and decides beforehand whether that stage should
 * run at all. `analyze` calls `runCleanAsync`, which builds the make process in `doCreateHandler`
 * and returns a deferred exit code. Process events complete that deferred, and cancelling the
 * deferred kills the process tree. `shouldClean` combines the resolver policy, pending commands, a
 * confirmation dialog and the persisted choice.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.clean

import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessNotCreatedException
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.encoding.EncodingManager
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.io.MkCommandLineFactory
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAware
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwareCommandLineFactory
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefilePipelineStageListener
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkMakeExitCode
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MakefileProjectAnalyzerStage
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MkEnvironmentAwareMakeEnvironmentProvider
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MkMakeEnvironmentProvider
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakeExecutionError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.runMake
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettingsFacade
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.ensureActive
import java.nio.charset.Charset
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

class MkCleanProjectAnalyzerStage(
  private val resolverState : MakefileResolverState,
  private val stageListener : MakefilePipelineStageListener,
  private val commandLineFactory: MkCommandLineFactory = with(MkEnvironmentAwareCommandLineFactory) { resolverState.asCommandLineFactory() }
) : MakefileProjectAnalyzerStage, MkEnvironmentAware, MkMakeEnvironmentProvider by (with(MkEnvironmentAwareMakeEnvironmentProvider) { resolverState.asMakeEnvironmentProvider() }){

  override val type: MakefileProjectAnalyzerStage.Type
    get() = MakefileProjectAnalyzerStage.Type.CLEAN

  override val listener: MakefilePipelineStageListener
    get() = this.stageListener

  // Read once, when the stage is constructed.
  override val defaultCharset: Charset = EncodingManager.getInstance().defaultConsoleEncoding

  // The locale follows the charset that make's output is read with.
  override val makeEnvironment: Map<String, String>
    get() = super<MkMakeEnvironmentProvider>.makeEnvironment

  override val environment: CPPEnvironment
    get() = resolverState.environment

  override suspend fun analyze(analyzerOutput: SendChannel<MakefileAnalysisMessage>) {

    coroutineContext.ensureActive()
    val exitCodeAsync = runCleanAsync()
    coroutineContext.ensureActive()
    val exitCode = exitCodeAsync.await()
    // Make's ordinary failure and success codes are not reported; any other code, such as
    // MAKE_EXECUTABLE_NOT_FOUND from `runCleanAsync`, becomes a MakeExecutionError message.
    if (exitCode != MkMakeExitCode.MAKE_ERROR.value && exitCode != MkMakeExitCode.MAKE_SUCCESS.value) {
      val event = MakeExecutionError(exitCode)
      analyzerOutput.send(event)
    }
  }

  @Throws(ProcessNotCreatedException::class)
  private fun doCreateHandler() : BaseProcessHandler<out Process> {

      // An unset clean target falls back to "clean".
      val targetsFromSettings = MakefileSettingsFacade(resolverState.project,
                                                       resolverState.projectPath.toString()).cleanTarget ?: "clean"

      // Parsed like a command line, so a setting of "clean distclean" yields two targets.
      val cleanTargets = ParametersListUtil.parse(targetsFromSettings)
      val makeOptions = ParametersListUtil.parse(resolverState.executionSettings.switches)

      return resolverState.runMake(cleanTargets,makeOptions,makeEnvironment,defaultCharset,this.commandLineFactory)
  }

  suspend fun runCleanAsync(): Deferred<Int> {

    // Created as a child of the caller's Job, so cancelling the calling coroutine also cancels
    // this deferred.
    val cleanDeferred = CompletableDeferred<Int>(coroutineContext[Job])
    val handler = try {
      doCreateHandler()
    } catch (pnce: ProcessNotCreatedException) {
      // A process that cannot be created is not thrown to the caller; it is returned as an already
      // completed exit code.
      cleanDeferred.complete(MkMakeExitCode.MAKE_EXECUTABLE_NOT_FOUND.value)
      return cleanDeferred
    }

    // Registered before the next cancellation check, so any cancellation from here on still kills
    // the started process tree.
    cleanDeferred.invokeOnCompletion { cause ->
      if (cause != null) {
        MakefileLog.LOG.debug("${javaClass.simpleName}: Process tree killed: $cause")
        environment.hostMachine.killProcessTree(handler)
      }
    }

    coroutineContext.ensureActive()

    // The listener is attached before `startNotify` so that the start and termination events are
    // not missed.
    handler.addProcessListener(object : ProcessAdapter() {
      override fun startNotified(event: ProcessEvent) {
        MakefileLog.LOG.debug("${javaClass.simpleName}: Make started: ${handler.commandLine}")
      }

      override fun processTerminated(event: ProcessEvent) {
        MakefileLog.LOG.debug("${javaClass.simpleName}: Make terminated. Exit code = ${event.exitCode}")
        // This is the only path that completes the deferred normally, with make's exit code.
        cleanDeferred.complete(event.exitCode)
      }

      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        // Output arriving after cancellation is dropped rather than forwarded to the listener.
        if (cleanDeferred.isCancelled) return
        val text = event.text ?: return
        // Only stdout, stderr or system output keys are forwarded.
        if (outputType !is ProcessOutputType) return
        stageListener.onOutput(text,outputType)
      }
    })

    handler.startNotify()
    return cleanDeferred
  }

  companion object {
    @JvmStatic
    fun shouldClean(resolverState : MakefileResolverState) : Boolean {
      // Order matters: an unconditional policy wins, pending commands skip cleaning, and the
      // dialog appears only when neither case applies.
      if (resolverState.resolverPolicy.cleanUnconditionally) return true

      // Check remaining commands first to prevent showing Confirmation dialog if possible
      if (resolverState.commandsMerger.remainingCommands.isNotEmpty()) return false
      // Dismissing the dialog aborts the whole reload by throwing CancellationException.
      if (!MkCleanConfirmDialog.showAndGet(resolverState)) throw CancellationException(MakefileBundle.message("clean.confirmation.reload.cancelled.message"))
      val service = resolverState.project.service<MkCleanProjectStateService>()
      return service.isCleanConfirmed
    }
  }
}
