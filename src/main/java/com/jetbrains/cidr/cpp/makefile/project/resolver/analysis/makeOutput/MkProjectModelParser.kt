/*
 * Turns make's standard output and error lines into analysis messages and records the working
 * directory for each compilation command. MkProjectModelParser owns the lexer, a stack of
 * directories and a single-threaded coroutine context. parse switches to that context and runs
 * MakeOutputAndErrorParsing. That runner first puts the project path on the stack, then reads all
 * of standard output before any standard error. Entering and leaving results push and pop the
 * stack, and compilation commands get the innermost known directory.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.intellij.openapi.Disposable
import com.intellij.util.ConcurrencyUtil
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.channels.consumeEachBackslashContinuedLine
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAware
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwarePathMapper
import com.jetbrains.cidr.cpp.makefile.io.MkPathMapper
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelParser.DirectoryStackElement
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MkAnalysisMessageAware
import com.jetbrains.cidr.cpp.makefile.util.MkPropertiesProvider
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerResolver
import java.nio.file.Path
import java.util.ArrayDeque
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.consumeEach
import org.jetbrains.annotations.NonNls

/**
 * Environment access is delegated to resolverState, and path mapping to pathMapper, which by
 * default is built from resolverState as well.
 */
internal class MkProjectModelParser(
    resolverState: MakefileResolverState,
    pathMapper: MkPathMapper =
      with(MkEnvironmentAwarePathMapper) { resolverState.asPathMapper() },
    compilerResolver: (Path, CidrToolEnvironment) -> OCCompilerKind? = OCCompilerResolver.Companion::resolve,
    propertiesProvider: MkPropertiesProvider,
    private val singleThreadedMakeOutputReader: CoroutineContext
) : Disposable, MkEnvironmentAware by resolverState, MkPathMapper by pathMapper {
  // Wraps an ExecutorService as a coroutine dispatcher, by default a fresh one-thread executor per
  // parser; because asCoroutineDispatcher yields an ExecutorCoroutineDispatcher, dispose can later
  // close it.
  constructor(
    resolverState: MakefileResolverState,
    pathMapper: MkPathMapper = with(MkEnvironmentAwarePathMapper) { resolverState.asPathMapper() },
    compilerResolver: (Path, CidrToolEnvironment) -> OCCompilerKind? = OCCompilerResolver.Companion::resolve,
    propertiesProvider: MkPropertiesProvider,
    singleThreadedMakeOutputReader: ExecutorService = newSingleThreadExecutor()
  ) : this(
    resolverState,
    pathMapper,
    compilerResolver,
    propertiesProvider,
    singleThreadedMakeOutputReader = singleThreadedMakeOutputReader.asCoroutineDispatcher()
  )

  // The environment passed here comes from the MkEnvironmentAware delegation to resolverState.
  internal val lexer: MkProjectModelLexer =
      MkProjectModelLexer(resolverState.projectPath, environment, compilerResolver, propertiesProvider)

  /**
   * The stack of directories.
   */
  internal val directoryStack = ArrayDeque<DirectoryStackElement>()

  // Computed once through toEnvPath from the MkPathMapper delegation; it seeds the bottom of the
  // directory stack and is the fallback in findCurrentDirectory.
  internal val envProjectPath: MkParsedArg by lazy { resolverState.projectPath.toEnvPath() }

  // Suspends until both channels are fully consumed; MakeOutputAndErrorParsing is itself a suspend
  // (CoroutineScope) -> Unit, so it serves directly as the withContext block.
  suspend fun parse(
    makeOutput: ReceiveChannel<String>,
    makeError: ReceiveChannel<String>,
    parserOutput: SendChannel<MakefileAnalysisMessage>
  ) {
    // Runs on the single-threaded make output reader
    withContext(
      singleThreadedMakeOutputReader + CoroutineName(MAKE_OUTPUT_READER_NAME),
      MakeOutputAndErrorParsing(this, makeOutput, parserOutput, makeError)
    )
  }

  // Only an ExecutorCoroutineDispatcher can be closed here; any other context given to the primary
  // constructor is left running and only logged.
  override fun dispose() {
    with(singleThreadedMakeOutputReader) {
      when (this) {
        is ExecutorCoroutineDispatcher -> this.close()
        else -> MakefileLog.LOG.warn("Unable to close the dispatcher ($MAKE_OUTPUT_READER_NAME): $this")
      }
    }
  }

  // push adds at the head of the ArrayDeque, so the sequence runs innermost first and skips
  // UnknownDirectory markers; for the stack [UnknownDirectory, Directory(/a/b),
  // Directory(project)] the result is /a/b.
  internal fun findCurrentDirectory() = directoryStack
    .asSequence()
    .filterIsInstance<DirectoryStackElement.Directory>()
    .firstOrNull()
    ?.directoryPath ?: run {
      // Reached when the stack is empty or holds only UnknownDirectory entries; the project path
      // is returned so a command still gets a directory.
      MakefileLog.LOG.error("${this::class.java.simpleName}: directory stack is incorrect. Only Unknown there")
      envProjectPath
    }

  // UnknownDirectory marks an entered directory whose path the lexer did not yield, so its
  // matching leave pops a marker instead of a known directory beneath it.
  sealed class DirectoryStackElement {
    data class Directory(val directoryPath: MkParsedArg) : DirectoryStackElement()
    object UnknownDirectory : DirectoryStackElement()
  }

  companion object {
    @NonNls
    @Deprecated("")
    private const val MAKE_OUTPUT_READER_NAME = "Single-threaded make output reader"

    /**
     * One core and one maximum thread with an unbounded queue, so tasks wait in order rather than
     * being rejected; rejection happens only after shutdown.
     */
    private fun newSingleThreadExecutor(
      threadFactory: ThreadFactory = ConcurrencyUtil.newNamedThreadFactory(MAKE_OUTPUT_READER_NAME)
    ): ExecutorService = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue()).apply {
      // Rejected tasks are dropped with a warning naming the executor state instead of throwing
      // RejectedExecutionException.
      setRejectedExecutionHandler { r, executor ->
        val executorState = when {
          executor.isTerminated -> "shut down, terminated"
          executor.isTerminating -> "shut down, terminating"
          executor.isShutdown -> "shut down"
          else -> "running"
        }
        MakefileLog.LOG.warn("Ignoring the task: $r, the executor is $executorState.")
      }
      setThreadFactory(threadFactory)
    }.run {
      // The delegating wrapper adds a finalize that shuts the executor down, so the reader thread
      // stops once the wrapper is garbage-collected even without dispose.
      object : ExecutorService by this {
        // An additional finalizer to dispose resources (the Reader thread)
        @Suppress("unused", "DEPRECATION")
        protected fun finalize() = this.shutdown()
      }
    }

    /**
     * Directory is a data class, so the leave checks below compare the wrapped paths by value.
     */
    internal fun MkParsedArg.toDirectory(): DirectoryStackElement.Directory = DirectoryStackElement.Directory(this)
  }
}

/**
 * Parses the raw make output and error streams and sends the results to the parser output.
 */
private class MakeOutputAndErrorParsing(
    private val parser: MkProjectModelParser,
    private val makeOutput: ReceiveChannel<String>,
    private val parserOutput: SendChannel<MakefileAnalysisMessage>,
    private val makeError: ReceiveChannel<String>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Seeds the stack with the project directory, so commands before any entering message resolve
    // to the project path.
    parser.directoryStack.push(with(MkProjectModelParser) { parser.envProjectPath.toDirectory() })

    // Backslash-continued lines reach the lexer already joined into one line.
    makeOutput.consumeEachBackslashContinuedLine { makeOutputLine ->
      check(!makeOutputLine.endsWith('\n')) { "The line shouldn't terminate with a newline: $makeOutputLine" }

      // Snapshot of the known directories, innermost first, handed to the lexer together with the
      // line.
      val directories = parser.directoryStack.asSequence()
          .filterIsInstance<DirectoryStackElement.Directory>()
          .map { it.directoryPath }
          .toList()

      parser.lexer.lex(makeOutputLine, directories).forEach { lexResult ->
        when (lexResult) {
          is MkProjectModelLexResult.OtherCommand -> {
            // skip unknown command
          }
          is MkProjectModelLexResult.EnteringDirectory -> {
            parser.directoryStack.push(with(MkProjectModelParser) { lexResult.directoryPath.toDirectory() })
          }
          is MkProjectModelLexResult.LeavingDirectory -> {
            // poll returns null on an empty stack, so an unmatched leave is logged rather than
            // thrown; a mismatched pop still removes the top entry.
            val currentDirectory = parser.directoryStack.poll()
            if (currentDirectory != with(MkProjectModelParser) { lexResult.directoryPath.toDirectory() }) {
              MakefileLog.LOG.error("${scope.javaClass.simpleName}: currentDirectory='$currentDirectory' but leavingDirectory='$lexResult'")
            }
          }
          is MkProjectModelLexResult.EnteringUnknownDirectory -> {
            // Keeps entries balanced so the matching LeavingUnknownDirectory pops this marker.
            parser.directoryStack.push(DirectoryStackElement.UnknownDirectory)
          }
          is MkProjectModelLexResult.LeavingUnknownDirectory -> {
            val currentDirectory = parser.directoryStack.poll()
            if (currentDirectory != DirectoryStackElement.UnknownDirectory) {
              MakefileLog.LOG.error("${scope.javaClass.simpleName}: currentDirectory='$currentDirectory' but leaving unknown directory")
            }
          }
          is MkProjectModelLexResult.MkCompilationCommand -> {
            // The directory is read at the moment the command line is seen, so later directory
            // changes do not affect it.
            val currentDirectoryPath = parser.findCurrentDirectory()
            val command = CompilationCommand(currentDirectoryPath, lexResult.args)
            parserOutput.send(command)
          }
          is MkAnalysisMessageAware<*, *> -> {
            // Any other lexer result that can describe itself as a message is forwarded after
            // conversion.
            parserOutput.send(lexResult.toAnalysisMessage())
          }
          else -> {
            MakefileLog.LOG.error("${scope.javaClass.simpleName}: unexpected lexer output from the standard output stream: $lexResult")
          }
        }
      }
    }

    // `consumeEach` consumes the channel even in case of an exception or cancellation
    makeError.consumeEach { makeErrorLine ->
      check(!makeErrorLine.endsWith('\n')) { "The line shouldn't terminate with a newline: $makeErrorLine" }

      // Standard error is lexed without directory context, and only message-aware results are
      // accepted from it.
      parser.lexer.lexStderr(makeErrorLine).forEach { lexResult ->
        when (lexResult) {
          is MkAnalysisMessageAware<*, *> -> {
            parserOutput.send(lexResult.toAnalysisMessage())
          }
          else -> {
            MakefileLog.LOG.error("${scope.javaClass.simpleName}: unexpected lexer output from the standard error stream: $lexResult")
          }
        }
      }
    }
  }
}
