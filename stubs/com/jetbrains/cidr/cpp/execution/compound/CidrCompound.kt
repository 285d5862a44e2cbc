// Stand-in of CLion for running the Makefile plug-in outside it: run configurations of a build target and their contexts.
package com.jetbrains.cidr.cpp.execution.compound

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.BuildTargetData
import com.jetbrains.cidr.execution.CidrBuildConfiguration

open class CidrCompoundRunConfiguration(val project: Project, val factory: ConfigurationFactory, override var name: String) :
  RunConfiguration {
  var context: CidrCompoundConfigurationContext? = null
  var buildTarget: BuildTargetData? = null
}

interface CidrCompoundConfigurationContext {
  val id: String
  fun getBuildConfiguration(configuration: CidrCompoundRunConfiguration): CidrBuildConfiguration?
}
