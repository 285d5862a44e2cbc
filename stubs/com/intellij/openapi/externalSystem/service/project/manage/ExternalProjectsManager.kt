// Stand-in of CLion for running the Makefile plug-in outside it: imported project data, dirty marks and data services.
package com.intellij.openapi.externalSystem.service.project.manage

import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

interface ExternalProjectsManager {
  val externalProjectsWatcher: ExternalProjectsWatcher

  fun runWhenInitialized(runnable: Runnable)

  /** The project data stored by the last successful import of that linked path. */
  fun projectData(path: String): DataNode<ProjectData>?

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ExternalProjectsManager = ExternalProjectsManagerImpl.getInstance(project)
  }
}

class ExternalProjectsManagerImpl(private val project: Project) : ExternalProjectsManager {
  /**
   * Imported data is held in memory only; IntelliJ also keeps it on disk between sessions.
   */
  private val data = ConcurrentHashMap<String, DataNode<ProjectData>>()

  override val externalProjectsWatcher = ExternalProjectsWatcher(project)

  /**
   * Runs at once on the calling thread; IntelliJ defers the runnable until the manager has
   * initialized.
   */
  override fun runWhenInitialized(runnable: Runnable) = runnable.run()

  override fun projectData(path: String): DataNode<ProjectData>? = data[path]

  internal fun storeProjectData(path: String, node: DataNode<ProjectData>) {
    data[path] = node
  }

  internal val allProjectData: Collection<DataNode<ProjectData>> get() = data.values

  fun setStoreExternally(value: Boolean) {} // nothing is stored to disk here

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ExternalProjectsManagerImpl = project.getService(ExternalProjectsManagerImpl::class.java)
  }
}

/** Remembers which linked projects need a reload. */
class ExternalProjectsWatcher(private val project: Project) {
  private val dirty = LinkedHashSet<String>()

  val dirtyPaths: Set<String> get() = synchronized(dirty) { dirty.toSet() }

  fun markDirty(projectPath: String) {
    synchronized(dirty) { dirty += projectPath }
    // Each mark is printed to stdout, which IntelliJ's watcher does not do.
    println("ide | project needs reload: $projectPath")
  }

  fun markDirtyAllExternalProjects() {
    for (manager in ExternalSystemApiUtil.managers()) {
      for (settings in manager.getSettingsProvider().`fun`(project).linkedProjectsSettings) markDirty(settings.externalProjectPath)
    }
  }

  internal fun clearDirty(projectPath: String) {
    synchronized(dirty) { dirty -= projectPath }
  }
}

/** Registered as `com.intellij.externalProjectDataService`: applies imported nodes of [getTargetDataKey] to the IDE. */
abstract class AbstractProjectDataService<E : Any, I : Any> {
  abstract fun getTargetDataKey(): Key<E>

  open fun importData(toImport: Collection<DataNode<E>>, projectData: ProjectData?, project: Project,
                      modelsProvider: IdeModifiableModelsProvider) {
  }

  open fun postProcess(toImport: Collection<DataNode<E>>, projectData: ProjectData?, project: Project,
                       modelsProvider: IdeModifiableModelsProvider) {
  }
}
