/*
 * Runs make on the project directory to collect build targets and streams them as messages into a
 * channel. `analyze` builds a content reader that forwards make's process output to the stage
 * listener. It wraps that reader in a target provider and reads targets with flags carrying the
 * user's make switches. While extraction runs, an error handler pushes unexpected stdout, stderr
 * and exit codes into the channel before the default handling records them. Explicit targets are
 * sent first, then implicit ones, and the accumulated errors only when the result is not
 * successful.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets

import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.util.Key
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAware
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefilePipelineStageListener
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MakefileProjectAnalyzerStage
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkErrorHandler
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakeInput
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetExtractionErrorHandler
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetExtractionFlags
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.isSuccessful
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.contentReaders.MkDefaultMakefileContentReader
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.providers.MkDefaultMakefileTargetProvider
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.BuildTarget
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakeExecutionError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.TargetsAnalyzerError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.UnexpectedStderr
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.UnexpectedStdout
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.SendChannel

internal class MkMakefileTargetAnalyzer(
  private val resolverState: MakefileResolverState,
  private val stageListener: MakefilePipelineStageListener,
) : MakefileProjectAnalyzerStage, MkEnvironmentAware {
  override val type: MakefileProjectAnalyzerStage.Type
    get() = MakefileProjectAnalyzerStage.Type.BUILD_TARGETS

  override val listener: MakefilePipelineStageListener
    get() = stageListener

  /**
   * Taken from the resolver state on every access and handed to the content reader, so make runs
   * in the configured toolchain environment.
   */
  override val environment: CPPEnvironment
    get() = resolverState.environment

  override suspend fun analyze(analyzerOutput: SendChannel<MakefileAnalysisMessage>) {
    // Checking cancellation first means a cancelled pipeline never starts a make process.
    coroutineContext.ensureActive()
    val makeProcessListener = object : ProcessAdapter() {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        // `tryCast` yields null for keys that are not a `ProcessOutputType`, so such output is
        // dropped instead of reaching the listener.
        ProcessOutputType.tryCast(outputType)?.let { type ->
          stageListener.onOutput(event.text, type)
        }
      }
    }
    val contentReader = MkDefaultMakefileContentReader(
      environment = environment,
      processOutputListener = makeProcessListener::onTextAvailable,
    )
    val targetsProvider = MkDefaultMakefileTargetProvider(contentReader)

    val makefileInput = MkMakeInput.MakefileDirectory(resolverState.projectPath)
    val errorHandler = object : MkTargetExtractionErrorHandler {
      override fun onUnexpectedStdout(accumulatingErrorHandler: MkErrorHandler, line: String) {
        // These callbacks are not suspend functions, so `runBlocking` blocks the calling thread
        // until the channel accepts the message. The message goes out before the default handling
        // runs.
        runBlocking { analyzerOutput.send(UnexpectedStdout(line)) }
        // Then delegates to the interface's default handling with the same accumulating handler,
        // so the problem is still recorded there.
        MkTargetExtractionErrorHandler.onUnexpectedStdout(accumulatingErrorHandler, line)
      }

      override fun onUnexpectedStderr(accumulatingErrorHandler: MkErrorHandler, line: String) {
        runBlocking { analyzerOutput.send(UnexpectedStderr(line)) }
        MkTargetExtractionErrorHandler.onUnexpectedStderr(accumulatingErrorHandler, line)
      }

      override fun onUnexpectedExitCode(accumulatingErrorHandler: MkErrorHandler, exitCode: Int) {
        runBlocking { analyzerOutput.send(MakeExecutionError(exitCode)) }
        MkTargetExtractionErrorHandler.onUnexpectedExitCode(accumulatingErrorHandler, exitCode)
      }
    }
    // The switches string is split like a command line, e.g. `-j4 "CFLAGS=-O2 -g"` becomes [`-j4`,
    // `CFLAGS=-O2 -g`]. Only `explicitMakeArgs` differs from `DEFAULT_FLAGS`.
    val extractionFlags = MkTargetExtractionFlags.DEFAULT_FLAGS.copy(
      explicitMakeArgs = ParametersListUtil.parse(resolverState.executionSettings.switches),
    )

    val extractionResult = targetsProvider.readTargets(
      input = makefileInput,
      flags = extractionFlags,
      errorHandler = errorHandler,
    )

    // Re-checked after the possibly long make run, so a cancelled analysis sends no targets.
    coroutineContext.ensureActive()

    // Explicit targets keep their phony flag and are always marked non-implicit.
    extractionResult.targets.forEach { target ->
      analyzerOutput.send(
        BuildTarget(
          target = target.name,
          isPhony = target.isPhony,
          isImplicit = false,
        ),
      )
    }

    // Implicit targets are always sent as non-phony.
    extractionResult.implicitTargets.forEach { target ->
      analyzerOutput.send(
        BuildTarget(
          target = target.name,
          isPhony = false,
          isImplicit = true,
        ),
      )
    }

    // A successful result sends no `TargetsAnalyzerError`. Problems reported through the error
    // handler were already sent during extraction either way.
    if (extractionResult.isSuccessful) {
      return
    }
    extractionResult.errors.forEach { error ->
      analyzerOutput.send(TargetsAnalyzerError(error))
    }
  }
}
