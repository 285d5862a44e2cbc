/*
 * Runs make and turns its output into analysis messages for the makefile resolver pipeline.
 * analyze starts make through the runner, which writes into two unbounded string channels for
 * stdout and stderr. An MkProjectModelParser reads both channels and sends its results to the
 * caller's channel. Parse failures become failure messages, while cancellation is rethrown. After
 * parsing, analyze waits for make's exit code and reports any code other than success as an
 * execution error.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.intellij.execution.process.ProcessNotCreatedException
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.encoding.EncodingManager
import com.jetbrains.cidr.cpp.makefile.io.MkCommandLineFactory
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwareCommandLineFactory
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwarePathMapper
import com.jetbrains.cidr.cpp.makefile.io.MkPathMapper
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefilePipelineStageListener
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkMakeExitCode
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MakefileProjectAnalyzerStage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CriticalAnalysisFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakeExecutionError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ProcessNotCreatedFailure
import com.jetbrains.cidr.cpp.makefile.util.MkPropertiesProvider
import com.jetbrains.cidr.cpp.makefile.util.MkRegistryPropertiesProvider
import com.jetbrains.cidr.cpp.makefile.util.concurrent.MkSingleThreadScope
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerResolver
import java.nio.charset.Charset
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.ensureActive

/**
 * The primary constructor takes the make runner directly. The other defaults derive path mapping
 * and the command line setup from resolverState, and read properties from the registry provider.
 */
class MkMakeOutputParsingAnalyzer(
  private val resolverState: MakefileResolverState,
  stageListener: MakefilePipelineStageListener,
  private val parentDisposable: Disposable,
  private val pathMapper: MkPathMapper = with(MkEnvironmentAwarePathMapper) { resolverState.asPathMapper() },
  private val compilerResolver: (Path, CidrToolEnvironment) -> OCCompilerKind? = OCCompilerResolver.Companion::resolve,
  private val propertiesProvider: MkPropertiesProvider = MkRegistryPropertiesProvider,
  private val makeRunner: MkMakeRunner
) : MakefileProjectAnalyzerStage {

  // Messages from the single-thread guard are logged as errors; the cast selects the Logger.error
  // overload that takes a Throwable.
  private val singleThreadScope = MkSingleThreadScope(javaClass.simpleName, "analyze") { message ->
    LOG.error(message, null as Throwable?)
  }

  override val type: MakefileProjectAnalyzerStage.Type = MakefileProjectAnalyzerStage.Type.MAKE_OUTPUT

  override val listener: MakefilePipelineStageListener = stageListener

  // Builds an MkDefaultMakeRunner that forwards output to stageListener.onOutput, decoding with
  // the console's default encoding unless another charset is passed.
  constructor(
    resolverState: MakefileResolverState,
    stageListener: MakefilePipelineStageListener,
    parentDisposable: Disposable,
    pathMapper: MkPathMapper = with(MkEnvironmentAwarePathMapper) { resolverState.asPathMapper() },
    compilerResolver: (Path, CidrToolEnvironment) -> OCCompilerKind? = OCCompilerResolver.Companion::resolve,
    propertiesProvider: MkPropertiesProvider = MkRegistryPropertiesProvider,
    defaultCharset: Charset = EncodingManager.getInstance().defaultConsoleEncoding,
    commandLineFactory: MkCommandLineFactory = with(MkEnvironmentAwareCommandLineFactory) { resolverState.asCommandLineFactory() }
  ) : this(
    resolverState,
    stageListener,
    parentDisposable,
    pathMapper,
    compilerResolver,
    propertiesProvider,
    MkDefaultMakeRunner(
      resolverState, stageListener::onOutput,
      defaultCharset, commandLineFactory,
      propertiesProvider
    )
  )

  override suspend fun analyze(analyzerOutput: SendChannel<MakefileAnalysisMessage>) {
    // Everything below runs inside the single-thread scope.
    singleThreadScope.ensureSingleThread {

      // Capacity is unlimited so the runner never suspends on send while the parser falls behind.
      val makeOutputChannel = Channel<String>(capacity = Channel.UNLIMITED)
      val makeErrorChannel = Channel<String>(capacity = Channel.UNLIMITED)

      // Checks cancellation before make is launched.
      coroutineContext.ensureActive()

      val runMakeResultDeferred = makeRunner.runMakeAsync(makeOutputChannel, makeErrorChannel)

      // Checks again after launch, before the parser is created and registered.
      coroutineContext.ensureActive()

      val makeOutputParser = MkProjectModelParser(resolverState, pathMapper, compilerResolver, propertiesProvider)
      // The parser's disposal is tied to parentDisposable, not to the end of this call.
      Disposer.register(parentDisposable, makeOutputParser)

      try {
        makeOutputParser.parse(makeOutputChannel, makeErrorChannel, analyzerOutput)
      }
      catch (ce: CancellationException) {
        // Rethrown so that the generic catch below does not turn cancellation into a
        // CriticalAnalysisFailure.
        throw ce
      }
      catch (pnce: ProcessNotCreatedException) {
        // Caught before Exception so that a process that could not start gets its own message
        // type.
        analyzerOutput.send(ProcessNotCreatedFailure(pnce))
      }
      catch (e: Exception) {
        LOG.debug(e)
        // Falls back to toString() when the exception has no message.
        analyzerOutput.send(CriticalAnalysisFailure(e.message ?: e.toString(), e))
      }

      // Do wait for make.
      val runMakeExitCode = runMakeResultDeferred.await()

      // The exit code is checked even after a parse failure, so a failed run can report both
      // messages.
      if (runMakeExitCode !in EXPECTED_EXIT_CODES) {
        analyzerOutput.send(MakeExecutionError(runMakeExitCode))
      }
    }
  }

  internal companion object {

    internal val LOG = Logger.getInstance(MkMakeOutputParsingAnalyzer::class.java)

    /**
     * Only MAKE_SUCCESS is accepted; any other exit code produces a MakeExecutionError.
     */
    private val EXPECTED_EXIT_CODES = setOf(MkMakeExitCode.MAKE_SUCCESS.value)
  }
}
