/*
 * Runs Makefile project analysis as a sequence of stages, relays every message each stage produces
 * to one output channel, and works out one overall success result. analyze builds the stage list,
 * runs the stages one after another through runStage, and stops after the first stage that reports
 * a critical failure. runStage drains the stage's own channel, forwards each message, reports
 * errors, warnings and info to that stage's listener, and counts compilation commands and external
 * modules. The shared counter and failure flag feed isSuccess, which decides the final status
 * messages and the result given to the pipeline listener when the coroutine job completes.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis

import com.intellij.execution.process.ProcessOutputType
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefilePipelineStageListener
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileProjectAnalyzer
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverScope
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.produceChannel
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.clean.MkCleanProjectAnalyzerStage
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkMakeOutputParsingAnalyzer
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.MkMakefileTargetAnalyzer
import com.jetbrains.cidr.cpp.makefile.project.resolver.issues.asBuildIssueEvent
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AnalysisError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AnalysisFinishedFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AnalysisFinishedNothingFoundFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AnalysisFinishedStatus
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AnalysisInfoMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AnalysisWarningMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CriticalAnalysisFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ExternalModuleMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileStatusMessage
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class MakefileProjectAnalyzerWrapper(
  private val resolverState: MakefileResolverState,
  private val stageListener: MakefilePipelineStageListener,
  private val parentScope: MakefileResolverScope,
  override val coroutineContext: CoroutineContext,
) : MakefileProjectAnalyzer, CoroutineScope {

  /**
   * Counts CompilationCommand and ExternalModuleMessage messages across all stages; a zero count
   * with a failed result selects the "nothing found" failure message.
   */
  private val commandsCounter = AtomicInteger(0)
  /**
   * Starts true and can only be switched to false, so one failed stage makes the whole analysis
   * fail.
   */
  private val stageSuccess = AtomicBoolean(true)

  override suspend fun analyze(analyzerOutput: SendChannel<MakefileAnalysisMessage>) {
    stageListener.onStarted()
    // The context must hold a Job, or the !! throws; the completion handler reports the result
    // however the job ends, including cancellation.
    val coroutineJob = coroutineContext[Job]!!
    coroutineJob.invokeOnCompletion {
      stageListener.onFinished(isSuccess())
    }

    for (stage in configureAnalyzer()) {
      val success = runStage(stage, analyzerOutput)
      // compareAndSet(true, success) leaves the flag true on success and sets it false on failure;
      // once false it stays false.
      stageSuccess.compareAndSet(true, success)
      if (success) {
        MakefileLog.LOG.debug("Analyzer stage ${stage.name} succeeded")
      }
      else {
        MakefileLog.LOG.debug("Analyzer stage ${stage.name} failed")
        break
      }
    }

    val success = isSuccess()
    // The finished status is always sent first; on failure exactly one of the two failure messages
    // follows it.
    analyzerOutput.send(AnalysisFinishedStatus(success))
    if (success) {
      MakefileLog.LOG.debug("Analyzer overall succeeded")
    }
    else {
      // For example, a run whose stages all succeeded but produced no commands, and left none in
      // the merger, still fails here with a count of 0 and so sends the "nothing found" message.
      if (commandsCounter.get() == 0) {
        analyzerOutput.send(AnalysisFinishedNothingFoundFailure)
      }
      else {
        analyzerOutput.send(AnalysisFinishedFailure)
      }
      MakefileLog.LOG.debug("Analyzer overall failed")
    }
  }

  private fun createStage(type: MakefileProjectAnalyzerStage.Type): MakefileProjectAnalyzerStage {
    val analyzerStageListener = MakefileProjectAnalyzerStage.Listener(type, resolverState, stageListener)
    val stage: MakefileProjectAnalyzerStage = when (type) {
      // Only the make-output stage is given the parent scope's cancellation disposable.
      MakefileProjectAnalyzerStage.Type.MAKE_OUTPUT -> MkMakeOutputParsingAnalyzer(
        resolverState,
        analyzerStageListener,
        parentScope.cancellationDisposable)
      MakefileProjectAnalyzerStage.Type.BUILD_TARGETS -> MkMakefileTargetAnalyzer(resolverState, analyzerStageListener)
      MakefileProjectAnalyzerStage.Type.CLEAN -> MkCleanProjectAnalyzerStage(resolverState, analyzerStageListener);
    }
    return stage
  }

  private fun configureAnalyzer(): List<MakefileProjectAnalyzerStage> {
    // Stage order is clean (only when shouldClean says so), then make-output parsing, then build
    // targets; listOfNotNull drops the skipped clean stage.
    return listOfNotNull(
      if (MkCleanProjectAnalyzerStage.shouldClean(resolverState)) createStage(MakefileProjectAnalyzerStage.Type.CLEAN) else null,
      createStage(MakefileProjectAnalyzerStage.Type.MAKE_OUTPUT),
      createStage(MakefileProjectAnalyzerStage.Type.BUILD_TARGETS)
    )
  }

  private suspend fun runStage(stage: MakefileProjectAnalyzerStage,
                               outputChannel: SendChannel<MakefileAnalysisMessage>): Boolean {
    val isSuccess = AtomicBoolean(true)
    stage.listener.onStarted()
    // The producer runs in the parent scope, and the for loop below ends only when the stage's
    // channel is closed.
    val stageChannel = parentScope.produceChannel(context = CoroutineName("project analyzer ${stage.name}")) { wrapperInput ->
      stage.analyze(wrapperInput)
    }
    for (message in stageChannel) {
      // Every message is forwarded before it is classified, so downstream also sees failures and
      // commands.
      outputChannel.send(message)
      when (message) {
        is CriticalAnalysisFailure -> {
          // The stage is marked failed but the loop keeps draining its remaining messages. This
          // branch must stay above the AnalysisError branch, since a CriticalAnalysisFailure is
          // also an AnalysisError and would otherwise never mark failure.
          isSuccess.compareAndSet(true, false)
          reportStageError(message, stage.listener)
        }
        is AnalysisError -> reportStageError(message, stage.listener)
        is AnalysisWarningMessage -> reportStageMessage(message, stage.listener)
        is AnalysisInfoMessage -> reportStageMessage(message, stage.listener)
        is CompilationCommand, is ExternalModuleMessage -> commandsCounter.getAndIncrement()
        else -> Unit
      }
      if (MakefileLog.LOG.isDebugEnabled)
        MakefileLog.LOG.debug("Makefile analyzer message (stage: ${stage.name}): $message")
    }
    // The stage listener gets its result only after all of its messages have been relayed.
    stage.listener.onFinished(isSuccess.get())
    return isSuccess.get()
  }

  private fun reportStageError(error: AnalysisError, listener: MakefilePipelineStageListener) {
    when (error) {
      is MakefileStatusMessage -> listener.onOutput(error.message, ProcessOutputType.STDERR)
      else -> listener.onEvent(error.asBuildIssueEvent("MAKEFILE_REPLACE_ID"))
    }
  }

  private fun reportStageMessage(error: MakefileError, listener: MakefilePipelineStageListener) {
    listener.onEvent(error.asBuildIssueEvent("MAKEFILE_REPLACE_ID"))
  }

  /**
   * Overall stage result:
   * If at least one of the stages is failed, we should report whole analysis stage as failed.
   * If at least one of the stages has produced some data, we approve the whole stage.
   * If at least one of the stages has produced some commands, we approve the whole stage.
   */
  private fun isSuccess(): Boolean {
    if (!stageSuccess.get()) {
      return false
    }
    if (commandsCounter.get() != 0) {
      return true
    }

    val commands = resolverState.commandsMerger.remainingCommands
    if (commands.isNotEmpty()) {
      return true
    }

    return false
  }
}
