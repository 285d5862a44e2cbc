/*
 * Generates and prunes native-app run configurations for Makefile build targets. When the targets
 * manager reports an update, the nested listener moves to the UI thread and takes a write action
 * and then the targets read lock. Inside them it builds a helper over the filtered targets and
 * asks the run configuration manager to update from that helper, then runs a separate delete pass.
 * The helper supplies an immutable build helper, a filter that picks out the configurations it
 * owns, and a factory for the native-app type.
 */
package com.jetbrains.cidr.cpp.makefile.execution.run

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.jetbrains.cidr.cpp.execution.manager.CLionRunConfigurationManager
import com.jetbrains.cidr.cpp.execution.manager.CLionRunConfigurationManagerHelper
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildTarget
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildTargetsManager
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildTargetsManagerListener
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileImmutableBuildConfigurationHelper
import com.jetbrains.cidr.cpp.makefile.execution.compound.CLionNativeAppRunConfiguration
import com.jetbrains.cidr.cpp.makefile.execution.compound.CLionNativeAppRunConfigurationType
import com.jetbrains.cidr.cpp.makefile.execution.compound.CLionNativeConfigurationManagerDeleteHelper
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper
import com.jetbrains.cidr.execution.CidrBuildTarget
import java.util.function.Predicate

class MkRunConfigurationManagerHelper(project: Project, targets: List<MakefileBuildTarget>) : CLionRunConfigurationManagerHelper {

  private val myBuildHelper = MakefileImmutableBuildConfigurationHelper(project, targets)

  override fun getBuildHelper(project: Project): CidrBuildConfigurationHelper<out CidrBuildConfiguration, out CidrBuildTarget<*>> = myBuildHelper

  /**
   * A configuration matches only if it is a native-app configuration whose context id equals
   * "MkCompoundConfigurationContext". A null context makes the comparison false, so such
   * configurations are not matched.
   */
  override fun getRunConfigurationsFilter() = Predicate<RunnerAndConfigurationSettings> {
    val configuration = it.configuration
    if (configuration is CLionNativeAppRunConfiguration && configuration.context?.id == "MkCompoundConfigurationContext") return@Predicate true
    return@Predicate false
  }

  /**
   * Both arguments are ignored, and each call returns a new native-app type instance.
   */
  override fun getConfigurationFactory(buildHelper: CidrBuildConfigurationHelper<out CidrBuildConfiguration, out CidrBuildTarget<*>>,
                                       buildTarget: CidrBuildTarget<*>): ConfigurationFactory = CLionNativeAppRunConfigurationType()

  class Listener(val project: Project) : MakefileBuildTargetsManagerListener {

    override fun targetsUpdated(targets: List<MakefileBuildTarget>) {
      val runConfigurationManager = CLionRunConfigurationManager.getInstance(project)
      // When generation is turned off, nothing is scheduled at all.
      if (!runConfigurationManager.shouldGenerateConfigurations()) return

      val update = Runnable {
        ApplicationManager.getApplication().runWriteAction(Computable<Unit?> {
          // The update may run later than it was scheduled, so a project disposed in the meantime
          // is skipped.
          if (project.isDisposed) return@Computable Unit
          val targetsManager = project.getService(MakefileBuildTargetsManager::class.java)
          // Holding the read lock keeps the target list stable while it is filtered and while both
          // update passes run.
          targetsManager.lockRead {
            val configurationFilter = MkRunConfigurationManagerFilter.INSTANCE

            val helper = MkRunConfigurationManagerHelper(project, targetsManager.targets.filter { configurationFilter.test(it) })

            val deleteHelper = CLionNativeConfigurationManagerDeleteHelper()
            runConfigurationManager.updateRunConfigurations(helper)
            // The delete pass runs only after the regeneration pass has finished.
            runConfigurationManager.updateRunConfigurations(deleteHelper)
          }
          Unit
        })
      }

      val application = ApplicationManager.getApplication()
      // Write actions need the dispatch thread. From any other thread the update is queued with
      // NON_MODAL, so it runs only once no modal dialog is open.
      if (application.isDispatchThread) {
        update.run()
      }
      else {
        application.invokeLater(update, ModalityState.NON_MODAL)
      }
    }
  }
}
