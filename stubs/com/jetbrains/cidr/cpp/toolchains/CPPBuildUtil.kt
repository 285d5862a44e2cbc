// Stand-in of CLion for running the Makefile plug-in outside it: tool sets and build command-line helpers of toolchains.
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.execution.configurations.GeneralCommandLine
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import java.nio.file.Path

open class CPPToolSet {
  open val isWSL: Boolean get() = false
}

class WSL : CPPToolSet() {
  override val isWSL: Boolean get() = true
}

object CPPBuildUtil {
  fun buildCommandLine(environment: CPPEnvironment, exePath: String, workDirectory: Path, parameters: List<String>,
                       passParentEnvironment: Boolean, additionalEnvironment: Map<String, String>, usePty: Boolean): GeneralCommandLine =
    GeneralCommandLine(listOf(exePath) + parameters)
      .withWorkDirectory(workDirectory.toFile())
      .withEnvironment(additionalEnvironment)

  fun setAdditionalBuildEnvironment(commandLine: GeneralCommandLine) {}

  fun usePty(environment: CPPEnvironment): Boolean = false
}

object CPPCompilerSwitchesUtil {
  fun getFlagsFormat(environment: CPPEnvironment): CidrCompilerSwitches.Format = CidrCompilerSwitches.Format.POSIX
}
