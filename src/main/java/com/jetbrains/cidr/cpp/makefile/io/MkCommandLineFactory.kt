package com.jetbrains.cidr.cpp.makefile.io

import com.intellij.execution.configurations.GeneralCommandLine
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.unbox
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Builds the command lines that run make (or another tool) for the project.
 */
interface MkCommandLineFactory {
  /**
   * The executable is a plain path string here. The overload below unboxes an MkParsedArg and
   * fills in the working directory, then calls this one.
   */
  fun buildCommandLine(
    envExecutablePath: String,
    localWorkDirectory: Path,
    parameters: List<MkParsedArg>,
    additionalEnvironment: Map<String, String>,
    usePty: Boolean
  ): GeneralCommandLine

  /** With no working directory, the tool runs in the current directory. */
  fun buildCommandLine(
    exe: MkParsedArg,
    workingDirectory: Path?,
    arguments: List<MkParsedArg>,
    environment: Map<String, String>,
    usePty: Boolean
  ): GeneralCommandLine =
    buildCommandLine(exe.unbox(), workingDirectory ?: Paths.get("").toAbsolutePath(), arguments, environment, usePty)
}
