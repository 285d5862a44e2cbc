/*
 * Turns a CPPEnvironment into an MkCommandLineFactory by handing command-line construction to
 * CPPBuildUtil.buildCommandLine with that environment. The companion's extension functions wrap an
 * environment, or any environment-aware object, in an anonymous implementation.
 */
package com.jetbrains.cidr.cpp.makefile.io

import com.intellij.execution.configurations.GeneralCommandLine
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.toolchains.CPPBuildUtil
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import java.nio.file.Path

/**
 * Implementation of [MkCommandLineFactory] based on environment-aware [CPPBuildUtil.buildCommandLine].
 */
internal interface MkEnvironmentAwareCommandLineFactory : MkEnvironmentAware, MkCommandLineFactory {
  /**
   * Each MkParsedArg is reduced to its value before delegation, and the fourth argument is always
   * passed as true.
   */
  override fun buildCommandLine(
    envExecutablePath: String,
    localWorkDirectory: Path,
    parameters: List<MkParsedArg>,
    additionalEnvironment: Map<String, String>,
    usePty: Boolean
  ): GeneralCommandLine = CPPBuildUtil.buildCommandLine(
    environment,
    envExecutablePath,
    localWorkDirectory,
    parameters.map { it.value },
    true,
    additionalEnvironment,
    usePty
  )

  companion object {
    // Each call creates a new anonymous factory bound to the receiver environment.
    fun CPPEnvironment.asCommandLineFactory(): MkCommandLineFactory = object : MkEnvironmentAwareCommandLineFactory {
      override val environment = this@asCommandLineFactory
    }

    // Uses the object's current environment, then goes through the CPPEnvironment overload.
    fun MkEnvironmentAware.asCommandLineFactory(): MkCommandLineFactory = environment.asCommandLineFactory()
  }
}
