/*
 * Imports a Makefile project into the IDE's external-system project model. resolveProjectInfo
 * registers a cancellation disposable for the task and returns a bare project node in preview
 * mode. Otherwise it builds a MakefileResolverState from the toolchain environment, stored
 * snapshot, policy and settings, checks that clangd is enabled, and runs a pipeline. The pipeline
 * has an optional upload step, then an analyzer coroutine whose channel feeds a constructor
 * coroutine. buildTree turns the constructor's output into module children of one project node.
 * The snapshot is saved only after a successful run, and the cancellation registration is finished
 * on every exit.
 */
package com.jetbrains.cidr.cpp.makefile.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.externalSystem.importing.ProjectResolverPolicy
import com.intellij.openapi.externalSystem.issue.BuildIssueException
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ExternalSystemException
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.service.project.ExternalSystemProjectResolver
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.ID
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.MakefileWorkspace
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileListenerArbiter
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverScope
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileSnapshotSerializer
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkProjectResolverPolicy
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MakefileProjectAnalyzerWrapper
import com.jetbrains.cidr.cpp.makefile.project.resolver.constructor.MakefileProjectConstructorWrapper
import com.jetbrains.cidr.cpp.makefile.project.resolver.issues.MakefileResolverIssue
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ClangdDisabledFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileConstructorMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileCriticalFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ModuleStructureMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.asException
import com.jetbrains.cidr.cpp.makefile.project.resolver.produceChannel
import com.jetbrains.cidr.cpp.makefile.project.resolver.remote.MkProjectUploaderImpl
import com.jetbrains.cidr.cpp.makefile.settings.MakefileExecutionSettings
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.build.issue.EnvironmentIssue
import com.jetbrains.cidr.external.system.ExternalBundle
import com.jetbrains.cidr.external.system.service.ExternalTaskDisposableCancellationService
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import com.jetbrains.cidr.toolchains.EnvironmentProblems

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * resolveProjectInfo and cancelTask both go through ExternalTaskDisposableCancellationService
 * keyed by the task id, so a cancel request reaches the disposable registered for that resolve.
 */
class MakefileProjectResolver : ExternalSystemProjectResolver<MakefileExecutionSettings> {
  override fun resolveProjectInfo(
    id: ExternalSystemTaskId,
    projectPath: String,
    isPreviewMode: Boolean,
    settings: MakefileExecutionSettings?,
    resolverPolicy: ProjectResolverPolicy?,
    listener: ExternalSystemTaskNotificationListener
  ): DataNode<ProjectData> {
    try {
      // A null registration is reported as an unexpected error; the finally block still calls
      // finish(id).
      val cancellationDisposable: Disposable = ExternalTaskDisposableCancellationService.getInstance().start(id)
                                               ?: throw IllegalArgumentException(MakefileBundle.message(
                                                 "unexpected.error.message"))
      // Falls back to an empty indicator when not running under a progress, so later stages always
      // receive a non-null indicator.
      val indicator = ProgressManager.getInstance().progressIndicator ?: EmptyProgressIndicator()

      // Preview mode skips the toolchain and make entirely; the node is named after the last path
      // segment, so "/home/u/proj" yields "proj".
      if (isPreviewMode) {
        val projectName = File(projectPath).name
        return DataNode(
          ProjectKeys.PROJECT,
          ProjectData(ID, projectName, projectPath, projectPath), null
        )
      }

      return doResolveProject(id, projectPath, indicator, cancellationDisposable, settings, resolverPolicy, listener)
    }
    finally {
      // Runs on every exit path, including the preview return and any thrown exception.
      ExternalTaskDisposableCancellationService.getInstance().finish(id)
    }
  }

  override fun cancelTask(taskId: ExternalSystemTaskId, listener: ExternalSystemTaskNotificationListener): Boolean {
    return ExternalTaskDisposableCancellationService.getInstance().cancel(taskId)
  }

  private fun doResolveProject(
    taskId: ExternalSystemTaskId,
    projectPath: String,
    progressIndicator: ProgressIndicator,
    cancellationDisposable: Disposable,
    settings: MakefileExecutionSettings?,
    resolverPolicy: ProjectResolverPolicy?,
    listener: ExternalSystemTaskNotificationListener
  ): DataNode<ProjectData> {
    val projectPathIO = File(projectPath)
    // A path that is not a directory, such as a Makefile or a missing path, falls back to its
    // parent; a bare relative name like "Makefile" has no parent and is rejected.
    val projectDirIO = if (projectPathIO.isDirectory) projectPathIO else projectPathIO.parentFile ?: throw IllegalArgumentException(
      ExternalBundle.message("project.path.invalid.message", projectPath))

    val project = taskId.findProject() ?: throw IllegalArgumentException(MakefileBundle.message("unexpected.error.message"))
    // A null policy or one of another type is replaced by a default MkProjectResolverPolicy.
    val makeResolverPolicy = (resolverPolicy as? MkProjectResolverPolicy ?: MkProjectResolverPolicy())
    val settings = settings ?: MakefileExecutionSettings.default()
    // Throws before any other work if the toolchain reports problems or yields no environment.
    val env = createEnvironment(settings.toolchainName, project)
    val snapshotSerializer = MakefileSnapshotSerializer()
    // The previous snapshot goes into the state; the state's commandsMerger produces the
    // replacement that is saved after the run.
    val snapshot = snapshotSerializer.load(project)
    val state = MakefileResolverState(
      taskId,
      projectPathIO.toPath(),
      project,
      settings,
      makeResolverPolicy,
      listener,
      env,
      snapshot,
      progressIndicator
    )
    // Runs after the environment and snapshot are prepared but before the pipeline, so a disabled
    // clangd fails the import as a build issue without running make.
    doCheckClangd(state)

    try {
      val result = runPipeline(state, cancellationDisposable)
      // Saved only on success; on any exception the stored snapshot keeps its earlier contents.
      snapshotSerializer.save(state.commandsMerger.newSnapshot, project)
      return result
    }
    catch (ex: CancellationException) {
      MakefileLog.LOG.debug("Makefile project resolve cancelled: $ex")
      // Cancellation is logged at debug level and turned into a user-facing
      // ExternalSystemException; other exceptions propagate unchanged.
      throw ExternalSystemException(MakefileBundle.message("resolve.cancelled.error.message"))
    }
  }

  private fun runPipeline(state: MakefileResolverState, cancellationDisposable: Disposable): DataNode<ProjectData> {
    val scope = MakefileResolverScope(state, cancellationDisposable)
    // An upload stage exists only for remote hosts whose toolset is not WSL; the arbiter is told
    // so it can supply a listener for that extra stage.
    val hasUploadStage = state.environment.hostMachine.isRemote && !state.environment.toolSet.isWSL
    val arbiter = MakefileListenerArbiter(state, hasUploadStage)

    if (hasUploadStage) {
      val uploader = MkProjectUploaderImpl(state, arbiter.uploadListener, state.indicator)
      // Upload completes synchronously before the coroutines start.
      uploader.upload()
    }

    // Blocks the resolving thread until buildTree has drained the constructor output.
    return runBlocking {
      // The analyzer runs in the resolver scope, the constructor in the caller's scope
      val analysisOutput = scope.produceChannel<MakefileAnalysisMessage>(
        context = CoroutineName("project analyzer wrapper")
      ) { channel ->
        val wrapper = MakefileProjectAnalyzerWrapper(state, arbiter.analyzerListener, scope,
                                                     coroutineContext)
        wrapper.analyze(channel)
      }

      val constructorOutput = AtomicReference<ReceiveChannel<MakefileConstructorMessage>?>(
        produceChannel(context = CoroutineName("project constructor wrapper")) {
          // The constructor consumes the analyzer's channel and writes its own messages to the
          // channel it is given.
          MakefileProjectConstructorWrapper(state, arbiter.constructorListener, scope, coroutineContext)
            .construct(
              analysisOutput,
              it
            )
        }
      )

      withContext(CoroutineName("build tree")) {
        // The reference was set just above, so the non-null assertion holds.
        buildTree(state, constructorOutput.get()!!)
      }
    }
  }

  // Collects module structures from the constructor output; the first critical failure fails the whole import.
  internal suspend fun buildTree(
    state: MakefileResolverState,
    channel: ReceiveChannel<MakefileConstructorMessage>
  ): DataNode<ProjectData> {
    // The project node has the same shape as the preview-mode node, built from the state's project
    // path.
    val projectNode = with(state) {
      val projectName = projectPath.fileName.toString()
      val projectData = ProjectData(ID, projectName, projectPath.toString(), projectPath.toString())
      DataNode(ProjectKeys.PROJECT, projectData, null)
    }
    try {
      // compareAndSet from null keeps only the first critical failure; later failures are ignored,
      // and the loop keeps draining so producers are not left blocked.
      val failure = AtomicReference<MakefileError>()
      // The loop ends when the constructor closes its channel.
      for (message in channel) {
        when (message) {
          is ModuleStructureMessage -> projectNode.addChild(message.moduleStructure)
          is MakefileCriticalFailure -> failure.compareAndSet(null, message)
          else -> Unit
        }
      }
      // Thrown only after the channel is fully consumed; module children already added are
      // discarded with the node.
      failure.get()?.let { throw ExternalSystemException(it.asException()) }
      return projectNode
    }
    catch (ex: CancellationException) {
      MakefileLog.LOG.debug(ex)
      // Rethrown unchanged so coroutine cancellation still propagates to the caller.
      throw ex
    }
  }

  @Throws(ExternalSystemException::class)
  private fun doCheckClangd(state: MakefileResolverState) {
    val settings = ClangdSettings.getInstance(state.project)
    if (!settings.isClangdEnabled) {
      throw BuildIssueException(MakefileResolverIssue(ClangdDisabledFailure()))
    }
  }

}

const val MAX_THREADS = 4

/**
 * Creates the C++ environment for the named toolchain and turns any recorded environment problem
 * into a build issue.
 */
internal fun createEnvironment(
  toolchainName: String?,
  project: Project
): CPPEnvironment {

  val environmentProblems = EnvironmentProblems()
  val environment =
    MakefileWorkspace.getInstance(project)
      .createEnvironment(project, toolchainName, environmentProblems, false, null)

  if (environmentProblems.hasProblems()) {
    // Only the first recorded problem is reported; with two problems, the second is dropped.
    val buildIssue = environmentProblems.problems
      .map(::EnvironmentIssue)
      .first()

    throw BuildIssueException(buildIssue)
  }

  // A null environment with no recorded problems raises an ExternalSystemException with no
  // message.
  return environment ?: throw ExternalSystemException()
}
