/*
 * Holds a project's Makefile build targets as two lists and merges them into one list read under a
 * read-write lock. User targets come from external build configurations and auto targets from
 * Makefile import data. Each setter swaps its list and recomputes the merged list under the write
 * lock, then publishes the merged list on the project message bus unless an initialization counter
 * is non-zero. Only user targets are persisted, while auto targets are filled at startup and after
 * each import.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.externalSystem.service.project.manage.AbstractProjectDataService
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildManager
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildManagerEvent
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildManagerListener
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetsData
import com.jetbrains.cidr.external.system.workspace.ExternalWorkspace
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantReadWriteLock
import org.jetbrains.annotations.TestOnly

@State(name = "MakefileBuildTargetsManager",
       storages = [
         Storage("makefile.xml")]
)
class MakefileBuildTargetsManager(val project: Project)
  : PersistentStateComponent<MakefileBuildTargetsManagerState> {

  /**
   * Counts active skipEventsDuringInitialization sections, so notifications stay off until every
   * nested or concurrent section has finished.
   */
  private val initializationLock = AtomicInteger(0)

  private val targetsLock = ReentrantReadWriteLock()

  private var userTargets: List<MakefileBuildTarget> = ArrayList()
    get() = lockRead { field }
    set(value) {
      // The getters called by calculateAllTargets take the read lock, which ReentrantReadWriteLock
      // lets the thread holding the write lock acquire.
      lockWrite {
        field = value
        // Recomputing inside the same write lock means readers never see a new list paired with a
        // stale merged list.
        myTargets = calculateAllTargets()
      }
      // Published after the lock is released, so listeners run without holding it.
      notifyTargetsUpdates()
    }

  internal var autoTargets: List<MakefileBuildTarget> = ArrayList()
    get() = lockRead { field }
    set(value) {
      lockWrite {
        field = value
        myTargets = calculateAllTargets()
      }
      notifyTargetsUpdates()
    }

  private var myTargets: List<MakefileBuildTarget> = emptyList()

  val targets: List<MakefileBuildTarget>
    get() = lockRead { myTargets }


  /**
   * User targets come first and win on name clashes: user [a, b] with auto [b, c] gives [a, b, c],
   * where b is the user target.
   */
  private fun calculateAllTargets(): List<MakefileBuildTarget> {
    MakefileLog.LOG.assertTrue(targetsLock.isWriteLockedByCurrentThread,
                               "calculateAllTargets() should be called under write lock")
    val userTargets = this.userTargets
    val autoTargets = this.autoTargets

    val userTargetsNameSet = userTargets.mapTo(LinkedHashSet()) { it.name }

    val allTargets: ArrayList<MakefileBuildTarget> = ArrayList(userTargets.size + autoTargets.size)
    allTargets.addAll(userTargets)
    allTargets.addAll(autoTargets.filter { it.name !in userTargetsNameSet })
    return allTargets
  }

  fun <T> lockRead(body: () -> T): T {
    targetsLock.readLock().lock()
    try {
      return body()
    }
    finally {
      targetsLock.readLock().unlock()
    }
  }

  private fun <T> lockWrite(body: () -> T): T {
    targetsLock.writeLock().lock()
    try {
      return body()
    }
    finally {
      targetsLock.writeLock().unlock()
    }
  }


  /**
   * Skipped entirely during initialization, and the skipped change is not replayed later.
   */
  private fun notifyTargetsUpdates() {
    if (isInitializing()) return
    // Sends the merged list, not the list that just changed.
    project.messageBus.syncPublisher(MakefileBuildTargetsManagerListener.TOPIC).targetsUpdated(targets)
  }


  /**
   * Only user targets are saved, because auto targets are rebuilt from import data at startup.
   */
  override fun getState(): MakefileBuildTargetsManagerState = MakefileBuildTargetsManagerState.fromMake(userTargets)

  override fun loadState(state: MakefileBuildTargetsManagerState) {
    skipEventsDuringInitialization {
      // Stored entries for which asMake returns null are dropped.
      userTargets = state.userTargets.mapNotNull { it.asMake(project) }
    }
  }


  class ExternalTargetListener(private val project: Project) : CLionExternalBuildManagerListener {
    override fun externalTargetsChanged(events: List<CLionExternalBuildManagerEvent>) {
      // This is a lazy sequence, so each of the two pipelines below walks the manager's targets
      // again.
      val externalConfigurations = CLionExternalBuildManager.getInstance(project).targets.asSequence()
        .flatMap { it.buildConfigurations.asSequence() }
      val externalBuildConfigurations = externalConfigurations
        .mapNotNull { it.build }
        .filter { it.type is MakefileExternalConfiguration.Type }
        .map { (it as MakefileExternalConfiguration).target }

      val externalCleanConfigurations = externalConfigurations
        .mapNotNull { it.clean }
        .filter { it.type is MakefileExternalConfiguration.Type }
        .map { (it as MakefileExternalConfiguration).target }

      val target = project.service<MakefileBuildTargetsManager>()
      // Build targets come before clean targets, and distinct removes duplicates by equality
      // rather than by name. The assignment triggers a notification.
      target.userTargets = (externalBuildConfigurations + externalCleanConfigurations).distinct().toList()
    }
  }


  class MkBuildTargetsDataService : AbstractProjectDataService<MkTargetsData, Any>() {
    override fun getTargetDataKey(): Key<MkTargetsData> = MkTargetsData.KEY

    override fun postProcess(toImport: Collection<DataNode<MkTargetsData>>,
                             projectData: ProjectData?,
                             project: Project,
                             modelsProvider: IdeModifiableModelsProvider) {
      // Keeps the first target for each name across all imported nodes.
      val targets: List<MakefileBuildTarget> = toImport
        .flatMap { it.data.asBuildTargets() }
        .distinctBy { it.name }

      val target = project.service<MakefileBuildTargetsManager>()
      // Setting the list recomputes the merged targets and notifies listeners.
      target.autoTargets = targets.sortedWith(MakefileBuildTarget.COMPARATOR)
    }
  }


  // Suppresses change notifications while the body runs
  private inline fun skipEventsDuringInitialization(body: () -> Unit) {
    initializationLock.incrementAndGet()
    try {
      body()
    }
    finally {
      initializationLock.decrementAndGet()
    }
  }

  private fun isInitializing() = initializationLock.get() != 0


  @TestOnly
  internal fun setUserTargetsTest(targets: List<MakefileBuildTarget>) {
    userTargets = targets
  }

  @TestOnly
  internal fun setAutoTargetsTest(targets: List<MakefileBuildTarget>) {
    autoTargets = targets
  }


  /**
   * Fills auto targets from stored module nodes once external projects are initialized, without
   * publishing an event.
   */
  class LoadAutoTargets : StartupActivity.DumbAware {
    override fun runActivity(project: Project) {
      ExternalProjectsManager.getInstance(project)
        .runWhenInitialized {
          val manager = project.service<MakefileBuildTargetsManager>()
          // events are skipped while the auto targets are being initialized
          manager.skipEventsDuringInitialization {
            // Module nodes without MkTargetsData are skipped. Unlike the data service, this path
            // does not remove duplicate names.
            manager.autoTargets = ExternalWorkspace.findExternalModuleNodes(project)
              .asSequence()
              .mapNotNull { ExternalSystemApiUtil.find(it, MkTargetsData.KEY) }
              .flatMap { it.data.asBuildTargets().asSequence() }
              .sortedWith(MakefileBuildTarget.COMPARATOR)
              .toList()
          }
        }
    }
  }
}
