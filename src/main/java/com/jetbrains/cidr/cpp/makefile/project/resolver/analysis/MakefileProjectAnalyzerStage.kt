package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis

import com.intellij.build.events.BuildEvent
import com.intellij.execution.process.ProcessOutputType
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefilePipelineStageListener
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import kotlinx.coroutines.channels.SendChannel

/**
 * One stage of the project analysis (clean, make output, build targets); the stages run one after another.
 */
interface MakefileProjectAnalyzerStage {
  val type: Type

  val name: String
    get() = type.name.lowercase()

  val listener: MakefilePipelineStageListener

  suspend fun analyze(analyzerOutput: SendChannel<MakefileAnalysisMessage>)

  enum class Type {
    CLEAN,
    MAKE_OUTPUT,
    BUILD_TARGETS
  }

  /**
   * The listener of one stage: its output and events go to the listener of the whole analysis ([parentListener]).
   */
  class Listener(
    private val type: Type,
    private val resolverState: MakefileResolverState,
    private val parentListener: MakefilePipelineStageListener,
  ) : MakefilePipelineStageListener {
    override fun onEvent(event: BuildEvent) = parentListener.onEvent(event)

    override fun onStarted() {
      MakefileLog.LOG.debug("Analyzer stage $type started (task ${resolverState.id})")
    }

    override fun onFinished(success: Boolean) {
      MakefileLog.LOG.debug("Analyzer stage $type finished (task ${resolverState.id}), success: $success")
    }

    override fun onOutput(text: String, outputType: ProcessOutputType) = parentListener.onOutput(text, outputType)
  }
}
