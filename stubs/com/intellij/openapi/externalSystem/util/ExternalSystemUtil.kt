// Stand-in of CLion for running the Makefile plug-in outside it: linking and importing (refreshing) external projects.
package com.intellij.openapi.externalSystem.util

import com.intellij.build.printSync
import com.intellij.build.printSyncEvent
import com.intellij.ide.impl.OpenUntrustedProjectChoice
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.externalSystem.importing.ProjectResolverPolicy
import com.intellij.openapi.externalSystem.issue.BuildIssueException
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ExternalSystemException
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationEvent
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemBuildEvent
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemFinishEventImpl
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemStartEvent
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemTaskExecutionEvent
import com.intellij.openapi.externalSystem.model.task.event.FailureResultImpl
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode
import com.intellij.openapi.externalSystem.service.project.ExternalSystemProjectResolver
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.externalSystem.service.project.manage.AbstractProjectDataService
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManagerImpl
import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Consumer
import java.awt.Toolkit
import java.util.concurrent.atomic.AtomicReference
import javax.swing.SwingUtilities

object ExternalSystemUtil {
  private val DATA_SERVICE_EP = ExtensionPointName<AbstractProjectDataService<*, *>>("com.intellij.externalProjectDataService")

  /** Headless: the project is imported as trusted. */
  @JvmStatic
  fun confirmOpeningUntrustedProject(file: VirtualFile, systemId: ProjectSystemId): OpenUntrustedProjectChoice =
    OpenUntrustedProjectChoice.IMPORT

  /** Adds [projectSettings] to the system's linked projects, imports that path and tells [importResultCallback] the result. */
  @JvmStatic
  fun linkExternalProject(systemId: ProjectSystemId, projectSettings: ExternalProjectSettings, project: Project,
                          importResultCallback: Consumer<Boolean>?, isPreviewMode: Boolean,
                          progressExecutionMode: ProgressExecutionMode) {
    // The progressExecutionMode is ignored and the import runs to its end within this call, where
    // IntelliJ follows the mode, for example running in the background.
    val settings = ExternalSystemApiUtil.settings(manager(systemId), project)
    val path = projectSettings.externalProjectPath
    settings.linkedProjectsSettings = settings.linkedProjectsSettings.filter { it.externalProjectPath != path } + projectSettings
    val success = refresh(project, systemId, path, isPreviewMode, null)
    importResultCallback?.consume(success)
  }

  /** Imports the linked project at [externalProjectPath] synchronously; true on success. */
  @JvmStatic
  fun refreshProject(project: Project, systemId: ProjectSystemId, externalProjectPath: String,
                     resolverPolicy: ProjectResolverPolicy?): Boolean =
    refresh(project, systemId, externalProjectPath, false, resolverPolicy)

  private fun manager(systemId: ProjectSystemId) =
    ExternalSystemApiUtil.getManager(systemId) ?: throw IllegalArgumentException("No external system manager for $systemId")

  @Suppress("UNCHECKED_CAST")
  private fun refresh(project: Project, systemId: ProjectSystemId, path: String, isPreviewMode: Boolean,
                      resolverPolicy: ProjectResolverPolicy?): Boolean {
    val manager = manager(systemId)
    val projectsManager = ExternalProjectsManagerImpl.getInstance(project)
    projectsManager.externalProjectsWatcher.clearDirty(path)
    try {
      val settings = manager.getExecutionSettingsProvider().`fun`(Pair(project, path))
      val resolver = manager.getProjectResolverClass().getDeclaredConstructor().newInstance()
        as ExternalSystemProjectResolver<ExternalSystemExecutionSettings>
      val projectNode = offEdt {
        resolver.resolveProjectInfo(ExternalSystemTaskId(systemId, project), path, isPreviewMode, settings, resolverPolicy,
                                    PrintingListener)
      } ?: throw ExternalSystemException("No project data for $path")
      projectsManager.storeProjectData(path, projectNode)
      runDataServices(project, projectNode)
    }
    catch (e: BuildIssueException) {
      // Failures go to stdout as text rather than to the Sync view of IntelliJ's Build tool
      // window.
      printSync("Sync failed: ${e.buildIssue.title}")
      if (e.buildIssue.description != e.buildIssue.title) printSync(e.buildIssue.description)
      return false
    }
    catch (e: Exception) {
      val messages = generateSequence<Throwable>(e) { it.cause }.mapNotNull { it.message }.distinct().toList()
      printSync("Sync failed: ${messages.firstOrNull() ?: e.toString()}")
      messages.drop(1).forEach(::printSync)
      return false
    }
    printSync("Sync finished")
    return true
  }

  /**
   * Runs [task] synchronously; called on the EDT, it runs on another thread while the EDT keeps dispatching events
   * (the resolver may need the EDT, e.g. for a dialog), as a modal progress does.
   */
  private fun <T> offEdt(task: () -> T): T {
    if (!SwingUtilities.isEventDispatchThread()) return task()
    val result = AtomicReference<Result<T>>()
    val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
    Thread({ result.set(runCatching(task)); loop.exit() }, "External system import").start()
    loop.enter()
    return result.get().getOrThrow()
  }

  /** Each data service, by the processing weight of its key, gets the nodes of its key in importData, then postProcess. */
  @Suppress("UNCHECKED_CAST")
  private fun runDataServices(project: Project, projectNode: DataNode<ProjectData>) {
    // This provider hands out no models and commits nothing, whereas IntelliJ's gives data
    // services modifiable module and library models and commits them afterwards.
    val modelsProvider = object : IdeModifiableModelsProvider {}
    val services = DATA_SERVICE_EP.extensionList.sortedBy { it.getTargetDataKey().processingWeight }
    for (service in services.map { it as AbstractProjectDataService<Any, *> }) {
      val nodes = ExternalSystemApiUtil.findAllRecursively(projectNode, service.getTargetDataKey())
      service.importData(nodes, projectNode.data, project, modelsProvider)
      service.postProcess(nodes, projectNode.data, project, modelsProvider)
    }
  }

  /** Shows the import's events in the sync view (stdout). */
  private object PrintingListener : ExternalSystemTaskNotificationListener {
    override fun onStatusChange(event: ExternalSystemTaskNotificationEvent) {
      when (event) {
        is ExternalSystemBuildEvent -> printSyncEvent(event.buildEvent)
        is ExternalSystemTaskExecutionEvent -> when (val progress = event.progressEvent) {
          is ExternalSystemStartEvent<*> -> printSync("started: ${progress.descriptor.displayName}")
          is ExternalSystemFinishEventImpl<*> -> printSync("finished: ${progress.descriptor.displayName}: " +
                                                           if (progress.operationResult is FailureResultImpl) "failed" else "success")
        }
      }
    }
  }
}
