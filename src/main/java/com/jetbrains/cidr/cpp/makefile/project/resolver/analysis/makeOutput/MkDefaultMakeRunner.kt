/*
 * Runs GNU make for makefile analysis and streams its stdout and stderr into two coroutine
 * channels, returning a deferred exit code. runMakeAsync builds the process through
 * doCreateHandler, ties completion of the deferred to closing both channels and killing the
 * process on failure, then attaches a listener chain and starts the process. doCreateHandler puts
 * analyzer switches (from a property, or a just-print, print-directory, keep-going default) ahead
 * of the user's switches and targets. Environment, make environment and command-line parsing are
 * delegated to the resolver state.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessNotCreatedException
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.cidr.cpp.makefile.io.MkCommandLineFactory
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAware
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkMakeExitCode
import com.jetbrains.cidr.cpp.makefile.project.resolver.runMake
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MkEnvironmentAwareMakeEnvironmentProvider.Companion.asMakeEnvironmentProvider
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MkMakeEnvironmentProvider
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.processListeners.captureOutput
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.processListeners.logProcessOutputToFile
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.processListeners.logStartStop
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.processListeners.withOutputListener
import com.jetbrains.cidr.cpp.makefile.tool.MakeSwitchBuilder
import com.jetbrains.cidr.cpp.makefile.tool.MakeType
import com.jetbrains.cidr.cpp.makefile.tool.parser.MkMakeCommandLineParser
import com.jetbrains.cidr.cpp.makefile.tool.parser.MkMakeCommandLineSwitchPart
import com.jetbrains.cidr.cpp.makefile.util.MkPropertiesProvider
import com.jetbrains.cidr.cpp.makefile.util.command.MkCommandLineParser
import com.jetbrains.cidr.cpp.makefile.util.command.MkEnvironmentAwareCommandLineParser.Companion.asCommandLineParser
import com.jetbrains.cidr.cpp.makefile.util.command.MkRawCommand
import java.nio.charset.Charset
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.SendChannel

class MkDefaultMakeRunner(
  private val resolverState: MakefileResolverState,
  private val outputListener: (String, ProcessOutputType) -> Unit,
  override val defaultCharset: Charset,
  private val commandLineFactory: MkCommandLineFactory,
  private val propertiesProvider: MkPropertiesProvider
) : MkMakeRunner, MkEnvironmentAware by resolverState, MkMakeEnvironmentProvider by resolverState.asMakeEnvironmentProvider(),
    MkCommandLineParser by resolverState.asCommandLineParser() {

  // The locale follows the charset that make's output is read with.
  override val makeEnvironment: Map<String, String>
    get() = super<MkMakeEnvironmentProvider>.makeEnvironment

  override suspend fun runMakeAsync(
      makeOutput: SendChannel<String>,
      makeError: SendChannel<String>,
  ): Deferred<Int> {
    // The calling coroutine's Job is the parent, so cancelling the caller also cancels result and
    // runs the completion handler below; with no Job in the context the deferred has no parent.
    val result = CompletableDeferred<Int>(coroutineContext[Job])
    val makeProcess =
        try {
          doCreateHandler()
        } catch (e: ProcessNotCreatedException) {
          // A process that cannot be created is not thrown to the caller: both channels are closed
          // with the exception, and the exit code reports a missing make executable.
          makeOutput.close(e)
          makeError.close(e)
          return result.also {
            it.complete(MkMakeExitCode.MAKE_EXECUTABLE_NOT_FOUND.value)
          }
        }
    // A normal completion passes a null cause and the channels close cleanly; cancellation or
    // failure closes them with the cause and kills the whole process tree.
    result.invokeOnCompletion { e ->
      makeOutput.close(e)
      makeError.close(e)
      if (e != null) {
        LOG.debug("${javaClass.simpleName}: Process tree killed: $e")
        environment.hostMachine.killProcessTree(makeProcess)
      }
    }
    // This runs after the handler is registered, so cancellation here still kills the process tree
    // that was already created.
    coroutineContext.ensureActive()
    // result is passed in as the exit code target, so the capture listener is the one that
    // completes it.
    val capture = captureOutput(
        processOutput = makeOutput,
        processError = makeError,
        exitCode = result,
    )

    // The decorated listener is added before startNotify so that no early output or termination
    // event is missed.
    capture
        .logStartStop(commandLine = makeProcess.commandLine, callingClass = javaClass)
        .withOutputListener(outputListener)
        .logProcessOutputToFile(defaultCharset, propertiesProvider)
        .also(makeProcess::addProcessListener)

    makeProcess.startNotify()
    return result
  }

  @Throws(ProcessNotCreatedException::class)
  private suspend fun doCreateHandler(): BaseProcessHandler<*> {
    // Splits with quote handling, e.g. `all "my target"` becomes [all, my target].
    val buildTargets = resolverState.executionSettings.buildTarget.let(ParametersListUtil::parse)
    // The property replaces the default; the default's built switches are joined with single
    // spaces.
    val implicitAnalyzerOptions = propertiesProvider.get("makefile.output.analyzer.options")
        ?: DEFAULT_OUTPUT_ANALYZER_OPTIONS.build().joinToString(" ")
    // Switches that the GNU parser reports as UNKNOWN are dropped before the command line is
    // rebuilt.
    val implicitAnalyzerSwitches = MkRawCommand(implicitAnalyzerOptions)
        .toParsedArgs()
        .let {
          MkMakeCommandLineParser.getInstance(MakeType.GNU).parse(it)
        }.filterNot(listOf(MkMakeCommandLineSwitchPart.Kind.UNKNOWN))
        .rebuildCommandLine()
    // Analyzer switches are added first, and the user's switches follow them.
    val switches = MakeSwitchBuilder.getInstance(MakeType.GNU)
        .withSwitches(implicitAnalyzerSwitches)
        .withSwitches(resolverState.executionSettings.switches.let(ParametersListUtil::parse))
        .build()
    coroutineContext.ensureActive()

    return resolverState.runMake(
        targets = buildTargets,
        switches = switches,
        additionalEnvironment = makeEnvironment,
        standardStreamsCharset = defaultCharset,
        commandLineFactory = commandLineFactory,
    )
  }

  companion object {

    private val LOG = Logger.getInstance(MkDefaultMakeRunner::class.java)

    private val DEFAULT_OUTPUT_ANALYZER_OPTIONS = MakeSwitchBuilder.getInstance(MakeType.GNU)
        .withJustPrint().withPrintDirectory().withKeepGoing()
  }
}
