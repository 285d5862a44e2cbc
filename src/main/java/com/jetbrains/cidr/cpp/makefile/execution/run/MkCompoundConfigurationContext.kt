/*
 * Resolves the Makefile build configuration behind a compound run configuration. It goes from the
 * run configuration's target data to the target and then to that target's default configuration,
 * and throws an exception with a user message at the first missing link.
 */
package com.jetbrains.cidr.cpp.makefile.execution.run

import com.jetbrains.cidr.cpp.execution.compound.CidrCompoundConfigurationContext
import com.jetbrains.cidr.cpp.execution.compound.CidrCompoundRunConfiguration
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfigurationHelper

/** Context of the run configurations generated for Makefile targets: gives the build configuration of their target. */
class MkCompoundConfigurationContext : CidrCompoundConfigurationContext {
  /**
   * A fixed string that identifies this context.
   */
  override val id: String
    get() = "MkCompoundConfigurationContext"

  @Throws(BuildConfigurationProblemException::class)
  override fun getBuildConfiguration(configuration: CidrCompoundRunConfiguration): MakefileBuildConfiguration {
    // Fails first when the run configuration names no target at all.
    val targetData = configuration.buildTarget
                     ?: throw BuildConfigurationProblemException(MakefileBundle.message("run.configuration.no.target", configuration.name))
    // Fails when the target data no longer matches any known target.
    val target = MakefileBuildConfigurationHelper(configuration.project).findTarget(targetData)
                 ?: throw BuildConfigurationProblemException(MakefileBundle.message("run.configuration.target.not.found", targetData.targetName))
    // A target without a default configuration reports the same "not found" message as a missing
    // target.
    return target.defaultConfiguration()
           ?: throw BuildConfigurationProblemException(MakefileBundle.message("run.configuration.target.not.found", targetData.targetName))
  }

  class BuildConfigurationProblemException(message: String) : Exception(message)
}
