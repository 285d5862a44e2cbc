/*
 * Turns makefile analysis messages into an IDE project model. Compiler invocations are split per
 * source file, parsed and converted into resolve configurations, which collect in moduleBuilder,
 * while build targets that are not implicit collect in targetsBuilder. process is the entry point
 * for each message. For compilation commands it chains toCppCommands, parseCommand and
 * convertCommandObject, and each stage carries failures as the left side of an Either, so one bad
 * input yields a ConstructorError without stopping the others. Both builders are mutable state
 * that process fills and buildTree reads, so buildTree belongs after the messages have been
 * processed.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.constructor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.module.ModuleTypeManager
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.CidrLogService
import com.jetbrains.cidr.cpp.io.asPathFactory
import com.jetbrains.cidr.cpp.io.getPathOrNull
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.ID
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAware
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkTargetsDataBuilder
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkConfigurationData
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetData
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetsData
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AnalysisError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AssemblyFileIgnored
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.BuildTarget
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ClangdDisabledFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CommandLineParseError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CommandParseError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CommandSplitError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ConstructorError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ExternalModuleMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.LinkCommandError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.NoInputFileError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.StoredCompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.UnknownError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.UnresolvedCompilerError
import com.jetbrains.cidr.cpp.makefile.util.Either
import com.jetbrains.cidr.cpp.makefile.util.flatMap
import com.jetbrains.cidr.cpp.makefile.util.getOrHandle
import com.jetbrains.cidr.cpp.makefile.util.left
import com.jetbrains.cidr.cpp.makefile.util.right
import com.jetbrains.cidr.cpp.makefile.util.command.MkCppCompilationCommand
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.project.command.CPPCommandObject
import com.jetbrains.cidr.cpp.project.command.CPPCommandParserResult
import com.jetbrains.cidr.cpp.project.command.CPPCompilationCommand
import com.jetbrains.cidr.cpp.project.command.CPPCompilationCommandConverter
import com.jetbrains.cidr.cpp.project.command.CPPCompilationCommandParser
import com.jetbrains.cidr.external.system.model.ExternalModule
import com.jetbrains.cidr.external.system.model.ExternalResolveConfiguration
import com.jetbrains.cidr.external.system.model.impl.ExternalModuleBuilder
import com.jetbrains.cidr.lang.toolchains.CidrCommandLineOption
import com.jetbrains.cidr.lang.toolchains.CidrCommandLineParser
import com.jetbrains.cidr.lang.toolchains.CidrCommandLineParserException
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerResolver
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind

import java.io.File
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.logging.Level

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.future.asDeferred

import org.jetbrains.annotations.VisibleForTesting

/**
 * With createSupervisorJob, the parser and converter each get their own SupervisorJob under the
 * scope's job, so a failure inside one of them does not cancel constructorScope. Without it they
 * get only the scope's interceptor and no Job.
 */
class MakefileProjectConstructorPImpl(
  internal val resolverState: MakefileResolverState,
  private val constructorScope: CoroutineScope,
  createSupervisorJob: Boolean = true
) : MkEnvironmentAware {
  internal val moduleBuilder = ExternalModuleBuilder()
  private val targetsBuilder = MkTargetsDataBuilder()

  // Builds a child context from the parent's interceptor, optionally adding a new SupervisorJob
  // parented to the scope's job.
  private val childContextFactory: (CoroutineScope) -> CoroutineContext = { scope ->
    if (createSupervisorJob) {
      // The !! makes construction throw when constructorScope lacks an interceptor or a Job, so
      // the scope must carry both.
      val interceptor = scope.coroutineContext[ContinuationInterceptor.Key]!!
      val parentJob = scope.coroutineContext[Job.Key]!!
      interceptor + SupervisorJob(parentJob)
    }
    else {
      scope.coroutineContext[ContinuationInterceptor.Key]!!
    }
  }
  /**
   * childContextFactory is called once here and once for the converter, so with supervision
   * enabled the parser and converter get separate SupervisorJobs.
   */
  internal val cppCommandParser = CPPCompilationCommandParser(environment, null, childContextFactory(constructorScope))

  private val cppCommandConverter = CPPCompilationCommandConverter(environment, childContextFactory(constructorScope))

  /**
   * Evaluated on each access by invoking moduleBuilder; nothing is cached in this property.
   */
  internal val externalModule: ExternalModule
    @VisibleForTesting
    get() = moduleBuilder()

  override val environment get() = resolverState.environment

  /**
   * AnalysisError must be handled by the caller: require throws before the try, so that case never
   * becomes UnknownError. The sequences are lazy, so configurations from compilation commands
   * reach moduleBuilder only as the caller iterates the returned sequence. Module and target
   * messages change state at once and return an empty sequence, as do message kinds not listed.
   */
  suspend fun process(message: MakefileAnalysisMessage): Sequence<ConstructorError> {
    require(message !is AnalysisError)
    try {
      when (message) {
        is ExternalModuleMessage -> moduleBuilder += message.module
        is CompilationCommand -> return appendCompilationCommand(message, environment)
        is StoredCompilationCommand -> return sequenceOf(appendStoredCompilationCommand(message)).filterNotNull()
        is BuildTarget -> appendBuildTarget(message)
        else -> Unit
      }
    }
    catch (e: CancellationException) {
      // Rethrown so that coroutine cancellation propagates instead of being caught below and
      // reported as UnknownError.
      throw e
    }
    catch (e: Exception) {
      CidrLogService.logOnce(MakefileLog.LOG, Level.WARNING, "Unknown error in project constructor", e)
      return sequenceOf(UnknownError(e))
    }
    return emptySequence()
  }

  /**
   * Stored commands are already parsed, so they skip splitting and parsing and go straight to
   * conversion. The argument list for the error is built only if conversion fails.
   */
  private fun appendStoredCompilationCommand(message: StoredCompilationCommand): ConstructorError? {
    val command = message.command

    return command.run {
      val lazyCommandLine = {
        listOf(
          MkParsedArg(command.compilerExecutable.path),
          *command.arguments.map { MkParsedArg(it) }.toTypedArray()
        )
      }
      // swap puts the configuration on the left so that getOrHandle hands it to the lambda, which
      // records it and yields null. An error stays on the right and is returned.
      convertCommandObject(this, lazyCommandLine).swap().getOrHandle { configuration ->
        moduleBuilder += configuration
        null
      }
    }
  }

  /**
   * The module is named after the last segment of the project path, and its file path points at
   * the directory store folder inside the project.
   */
  fun buildTree(): DataNode<ModuleData> {
    val projectName = resolverState.projectPath.fileName.toString()
    val modulePath = File(resolverState.projectPath.toFile(), Project.DIRECTORY_STORE_FOLDER)

    val moduleNode = DataNode<ModuleData>(ProjectKeys.MODULE, ModuleData(
      projectName,
      ID,
      ModuleTypeManager.getInstance().defaultModuleType.id,
      projectName,
      modulePath.path,
      resolverState.projectPath.toString()
    ), null)
    // createChild returns the new child, so the targets node hangs under the OC module node, not
    // directly under the module node.
    moduleNode.createChild(ExternalModule.OC_MODULE_KEY, externalModule)
      .createChild(MkTargetsData.KEY, targetsBuilder())
    return moduleNode
  }

  internal operator fun ExternalModuleBuilder.plusAssign(configuration: ExternalResolveConfiguration) {
    withResolveConfiguration(configuration)
  }

  /**
   * Adding a whole module merges only its resolve configurations into the builder.
   */
  private operator fun ExternalModuleBuilder.plusAssign(that: ExternalModule) {
    withResolveConfigurations(that.resolveConfigurations)
  }

  private fun appendBuildTarget(targetMessage: BuildTarget) {
    // Implicit takes precedence when a target is both implicit and phony, so such a target is
    // dropped below.
    val targetCategory = when {
      targetMessage.isImplicit -> MakefileBuildConfiguration.Category.IMPLICIT
      targetMessage.isPhony -> MakefileBuildConfiguration.Category.PHONY
      else -> MakefileBuildConfiguration.Category.REGULAR
    }
    if (targetCategory == MakefileBuildConfiguration.Category.IMPLICIT) return
    // Below isn't a no-op
    constructorScope.ensureActive()
    // Each target gets exactly one configuration, which builds just that target with the current
    // toolchain and is labelled with the project name.
    targetsBuilder.withTarget(MkTargetData(targetMessage.target, resolverState.project.name, listOf(
      MkConfigurationData(listOf(targetMessage.target),
                          environment.toolchain.name,
                          targetCategory))))
  }

  internal suspend fun appendCompilationCommand(command: CompilationCommand, environment: CidrToolEnvironment): Sequence<ConstructorError> {
    // Successful conversions are recorded in moduleBuilder as the sequence is consumed, and only
    // errors remain in the result.
    return convertCommand(command, environment).map { configurationOrError ->
      configurationOrError.swap().getOrHandle { configuration ->
        moduleBuilder += configuration
        null
      }
    }.filterNotNull()
  }

  internal suspend fun convertCommand(command: CompilationCommand, environment: CidrToolEnvironment): Sequence<Either<ConstructorError, ExternalResolveConfiguration>> {
    // Must not run on the UI dispatch thread. The assertion reports an error through the log if it
    // is called there.
    MakefileLog.LOG.assertTrue(!ApplicationManager.getApplication().isDispatchThread)
    val commandObjects = parseCommand(command, environment)
    return commandObjects.map { commandObjectOrError ->
      commandObjectOrError.flatMap { commandObject ->
        convertCommandObject(commandObject) { command.args }
      }
    }
  }

  /**
   * Only an unresolved compiler becomes a ConstructorError. Any other exception from convert
   * propagates to the caller.
   */
  internal fun convertCommandObject(commandObject: CPPCommandObject, lazyCommandLine: () -> List<MkParsedArg>): Either<ConstructorError, ExternalResolveConfiguration> {
    return try {
      right(cppCommandConverter.convert(commandObject))
    }
    catch (ex: CPPCompilationCommandConverter.UnresolvedCompilerException) {
      left(UnresolvedCompilerError(ex, lazyCommandLine()))
    }
  }

  /**
   * Each successfully parsed command object is reported to the shared commandsMerger before
   * conversion. Because of lazy mapping, both the parsing and that notification happen while the
   * result is iterated.
   */
  internal suspend fun parseCommand(command: CompilationCommand, environment: CidrToolEnvironment): Sequence<Either<ConstructorError, CPPCommandObject>> {
    return command.toCppCommands(environment).map { cppCommands ->
      cppCommands.flatMap { cppCommand ->
        when (val parserResult = cppCommandParser.parse(cppCommand)) {
          is CPPCommandParserResult.SuccessCommandObject -> {
            val commandObject = parserResult.commandObject
            resolverState.commandsMerger.onCommandParsed(commandObject)
            right(commandObject)
          }
          is CPPCommandParserResult.CPPCommandParserFailure -> {
            left(CommandParseError(parserResult))
          }
        }
      }
    }
  }

  internal suspend fun CompilationCommand.toCppCommands(environment: CidrToolEnvironment): Sequence<Either<ConstructorError, CPPCompilationCommand>> {
    // No arguments means the command could not be split. A lone compiler path with nothing after
    // it has no input file.
    when (args.size) {
      0 -> return sequenceOf(left(CommandSplitError(args)))
      1 -> return sequenceOf(left(NoInputFileError(args)))
    }

    val compilerPath = args[0]
    val compilerArgs = args.subList(1, args.size)

    // The compiler kind is resolved first so the parser can interpret its flags, and the parser's
    // future is awaited by suspending rather than blocking.
    val commandLine = try {
      CidrCommandLineParser
        .getParser(resolverState.project)
        .parse(resolveCompiler(compilerPath, environment), compilerArgs.map(MkParsedArg::value))
        .asDeferred()
        .await()
    }
    catch (ex: CidrCommandLineParserException) {
      return sequenceOf(left(CommandLineParseError(args, ex)))
    }
    catch (e: IllegalStateException) {
      // An IllegalStateException from the parser is reported as clangd being disabled, not as a
      // parse error.
      return sequenceOf(left(ClangdDisabledFailure()))
    }

    if (commandLine.isEmpty()) {
      return sequenceOf(left(CommandLineParseError(args)))
    }

    MakefileLog.LOG.debug("constructor parsed command line: command line=$commandLine")

    // Collects the values of every option the parser classified as INPUT, in command-line order.
    val inputs = commandLine.asSequence()
      .filter { it.type == CidrCommandLineOption.Type.INPUT }
      .flatMap(CidrCommandLineOption::values)
      .map(::MkParsedArg)
      .toList()

    if (inputs.isEmpty()) {
      return sequenceOf(left(NoInputFileError(args)))
    }

    // Only object files as inputs means this is a link step, not a compilation
    if (inputs.asSequence().map(MkParsedArg::fileExtension).all { isObjectFileExtension(it) }) {
      return sequenceOf(left(LinkCommandError(args)))
    }

    // Assembly inputs are reported before source commands are produced. Inputs that are neither
    // assembly files nor a known type are skipped silently unless nothing matched at all. For gcc
    // -c a.c b.s, this yields AssemblyFileIgnored for b.s and then one command for a.c.
    return sequence {
      val assemblyFiles = inputs.filter { it.isAssemblyFile }
      val sourceFiles = inputs.filter { it.isKnownFileType }

      yieldAll(
        assemblyFiles.asSequence()
          .map(MkParsedArg::value)
          .map { assemblyFile ->
            val pathFactory = environment.asPathFactory()

            val environmentFileAbsoluteOrRelative: Path = pathFactory.getPath(assemblyFile).normalize()

            // A relative assembly path is resolved against the command's working directory, so the
            // reported file is absolute whenever that directory is.
            val environmentFile = if (environmentFileAbsoluteOrRelative.isAbsolute)
              environmentFileAbsoluteOrRelative
            else pathFactory.getPath(directory.value, assemblyFile).normalize()

            AssemblyFileIgnored(environmentFile)
          }
          .map(::left)
      )

      yieldAll(
        sourceFiles.asSequence()
          .map { sourceFile ->
            // Drop the other input files, keep every other argument
            val filteredArgs = args.filter { it !in inputs || it == sourceFile }

            MkCppCompilationCommand(
              directory.value,
              sourceFile.value,
              filteredArgs
            )
          }
          .map(::right)
      )

      // Reached only when every input had an unrecognized type, such as an unknown extension.
      if (assemblyFiles.isEmpty() && sourceFiles.isEmpty()) {
        yield(left(NoInputFileError(args)))
      }
    }
  }

  private fun resolveCompiler(compilerPath: MkParsedArg, environment: CidrToolEnvironment): OCCompilerKind {
    // Falls back to UnknownCompilerKind when the compiler string cannot be made into a path for
    // this environment.
    val path: Path? = environment.asPathFactory().getPathOrNull(compilerPath.value)
    if (path != null) {
      return OCCompilerResolver.resolve(path, environment)
    }
    return UnknownCompilerKind
  }
}
