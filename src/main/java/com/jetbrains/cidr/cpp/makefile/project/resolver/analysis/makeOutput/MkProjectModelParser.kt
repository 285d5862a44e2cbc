package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.intellij.openapi.Disposable
import com.intellij.util.ConcurrencyUtil
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAware
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwarePathMapper
import com.jetbrains.cidr.cpp.makefile.io.MkPathMapper
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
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
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import org.jetbrains.annotations.NonNls

internal class MkProjectModelParser(
    resolverState: MakefileResolverState,
    pathMapper: MkPathMapper =
      with(MkEnvironmentAwarePathMapper) { resolverState.asPathMapper() },
    compilerResolver: (Path, CidrToolEnvironment) -> OCCompilerKind? = OCCompilerResolver.Companion::resolve,
    propertiesProvider: MkPropertiesProvider,
    private val singleThreadedMakeOutputReader: CoroutineContext
) : Disposable, MkEnvironmentAware by resolverState, MkPathMapper by pathMapper {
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

  internal val lexer: MkProjectModelLexer =
      MkProjectModelLexer(resolverState.projectPath, environment, compilerResolver, propertiesProvider)

  /**
   * The stack of directories.
   */
  internal val directoryStack = ArrayDeque<DirectoryStackElement>()

  internal val envProjectPath: MkParsedArg by lazy { resolverState.projectPath.toEnvPath() }

  suspend fun parse(
    makeOutput: ReceiveChannel<String>,
    makeError: ReceiveChannel<String>,
    parserOutput: SendChannel<MakefileAnalysisMessage>
  ) {
    // Runs on the single-threaded make output reader
    withContext(
      singleThreadedMakeOutputReader + CoroutineName(MAKE_OUTPUT_READER_NAME),
      MkProjectModelParserParseClosure2(this, makeOutput, parserOutput, makeError)
    )
  }

  override fun dispose() {
    with(singleThreadedMakeOutputReader) {
      when (this) {
        is ExecutorCoroutineDispatcher -> this.close()
        else -> MakefileLog.LOG.warn("Unable to close the dispatcher ($MAKE_OUTPUT_READER_NAME): $this")
      }
    }
  }

  internal fun findCurrentDirectory() = directoryStack
    .asSequence()
    .filterIsInstance<DirectoryStackElement.Directory>()
    .firstOrNull()
    ?.directoryPath ?: run {
      MakefileLog.LOG.error("${this::class.java.simpleName}: directory stack is incorrect. Only Unknown there")
      envProjectPath
    }

  sealed class DirectoryStackElement {
    data class Directory(val directoryPath: MkParsedArg) : DirectoryStackElement()
    object UnknownDirectory : DirectoryStackElement()
  }

  companion object {
    @NonNls
    @Deprecated("")
    private const val MAKE_OUTPUT_READER_NAME = "Single-threaded make output reader"

    private fun newSingleThreadExecutor(
      threadFactory: ThreadFactory = ConcurrencyUtil.newNamedThreadFactory(MAKE_OUTPUT_READER_NAME)
    ): ExecutorService = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue()).apply {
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
      object : ExecutorService by this {
        // An additional finalizer to dispose resources (the Reader thread)
        @Suppress("unused", "DEPRECATION")
        protected fun finalize() = this.shutdown()
      }
    }

    internal fun MkParsedArg.toDirectory(): DirectoryStackElement.Directory = DirectoryStackElement.Directory(this)
  }
}
