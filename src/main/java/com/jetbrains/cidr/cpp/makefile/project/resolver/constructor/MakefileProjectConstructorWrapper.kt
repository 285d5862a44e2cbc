/*
 * Runs the real project constructor in a child coroutine and relays each message it emits to the
 * caller's output channel in arrival order. Some of those messages are also reported to a stage
 * listener. The listener is told when the stage starts, and when this coroutine's job completes it
 * learns whether any critical failure was seen. Errors and critical failures are kept in
 * concurrent queues. Analysis errors pass through unreported.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.constructor

import com.intellij.execution.process.ProcessOutputType
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefilePipelineStageListener
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileProjectConstructor
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverScope
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.produceChannel
import com.jetbrains.cidr.cpp.makefile.project.resolver.issues.asBuildIssueEvent
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ConstructorAnalysisError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ConstructorError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ConstructorInfoMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CriticalConstructorAnalysisError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CriticalConstructorFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileConstructorMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileStatusMessage
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.CoroutineContext

/**
 * Wrapper for [MakefileProjectConstructorImpl]
 */
class MakefileProjectConstructorWrapper(
  private val resolverState: MakefileResolverState,
  private val stageListener: MakefilePipelineStageListener,
  private val parentScope: MakefileResolverScope,
  override val coroutineContext: CoroutineContext,
) : MakefileProjectConstructor {
  /**
   * Each ConstructorError seen while draining is appended here; the queue tolerates concurrent
   * access.
   */
  private val errors: Queue<ConstructorError> = ConcurrentLinkedQueue()
  /**
   * Its emptiness at job completion becomes the success flag passed to onFinished.
   */
  private val criticalFailures: Queue<CriticalConstructorFailure> = ConcurrentLinkedQueue()

  override suspend fun construct(
    input: ReceiveChannel<MakefileAnalysisMessage>,
    output: SendChannel<MakefileConstructorMessage>,
  ) {
    stageListener.onStarted()
    // The handler also runs on cancellation or failure. The context must contain a Job, or the !!
    // throws.
    coroutineContext[Job]!!.invokeOnCompletion { stageListener.onFinished(criticalFailures.isEmpty()) }

    // The constructor runs in the parent scope under a SupervisorJob child of the parent's job,
    // combined with this wrapper's context.
    val constructorChannel =
      parentScope.produceChannel(context = CoroutineName("project constructor")) { constructorOutput ->
        MakefileProjectConstructorImpl(
          resolverState,
          coroutineContext + SupervisorJob(parent = parentScope.coroutineContext[Job]!!)
        ).construct(input, constructorOutput)
      }
    // The loop ends when the producer closes the channel.
    for (message in constructorChannel) {
      // Sending first means downstream receives every message, including those no branch below
      // handles.
      output.send(message)
      // The first matching branch wins, so listing the analysis cases first keeps them out of the
      // reporting branches.
      when (message) {
        // analysis errors are forwarded but not reported here
        is CriticalConstructorAnalysisError, is ConstructorAnalysisError -> Unit
        is CriticalConstructorFailure -> {
          criticalFailures.add(message)
          reportConstructorMessage(message)
        }
        is ConstructorError -> {
          errors.add(message)
          reportConstructorMessage(message)
        }
        is ConstructorInfoMessage -> {
          reportConstructorMessage(message)
        }
        else -> Unit // do nothing
      }

      // The guard skips building the message string when debug logging is off.
      if (MakefileLog.LOG.isDebugEnabled) {
        MakefileLog.LOG.debug("Makefile constructor message: $message")
      }
    }
  }

  /**
   * Status messages reach the listener as stderr text. Every other message is cast to
   * MakefileError and turned into a build issue event.
   */
  private fun reportConstructorMessage(message: ConstructorError) {
    when (message) {
      is MakefileStatusMessage -> stageListener.onOutput(message.message, ProcessOutputType.STDERR)
      else -> stageListener.onEvent((message as MakefileError).asBuildIssueEvent("MAKEFILE_REPLACE_ID"))
    }
  }
}
