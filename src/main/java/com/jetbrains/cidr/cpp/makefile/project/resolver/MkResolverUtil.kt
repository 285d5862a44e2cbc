/*
 * Starts make for a resolver state and returns its process handler. It uses the configured make
 * executable, or the bare name "make" when none is set, and appends the given switches and
 * targets. The command runs in the project path with the additional environment and the requested
 * stream charset. The process is created on the environment's host machine.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessNotCreatedException
import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.cidr.cpp.makefile.io.MkCommandLineFactory
import com.jetbrains.cidr.cpp.makefile.tool.MakeSwitchBuilder
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.toolchains.CPPBuildUtil
import java.nio.charset.Charset
import java.util.concurrent.CancellationException

private val LOGGER = Logger.getInstance(MakefileResolverState::class.java)

@Throws(CancellationException::class, ProcessNotCreatedException::class)
fun MakefileResolverState.runMake(
  targets: List<String>,
  switches: List<String>,
  additionalEnvironment: Map<String, String>,
  standardStreamsCharset: Charset,
  commandLineFactory: MkCommandLineFactory
): BaseProcessHandler<*> {
  // When the environment has no make tool, the bare name "make" is used as the executable.
  val makeExecutableStr = environment.make?.executablePath ?: "make"
  val makeExecutable = MkParsedArg(makeExecutableStr)
  val makeSwitches = MakeSwitchBuilder.getInstance()
  makeSwitches.withSwitches(switches)
  makeSwitches.withTargets(targets)
  // These fixed values are passed positionally below: no pseudo-terminal for both the command line
  // and the process, no color, and line-split output.
  val usePty = false
  val colored = false
  val splitLines = true
  val cmd = commandLineFactory
    .buildCommandLine(
      makeExecutable,
      projectPath,
      makeSwitches.build().map { MkParsedArg(it) },
      additionalEnvironment,
      usePty
    )
    .withCharset(standardStreamsCharset)

  CPPBuildUtil.setAdditionalBuildEnvironment(cmd)
  LOGGER.info("$additionalEnvironment Running make: \"${cmd.commandLineString}\"")
  // The termination listener is attached before the handler is returned, so termination is
  // reported for the project.
  return environment
    .hostMachine
    .createProcess(cmd, colored, usePty, true, splitLines)
    .also { ProcessTerminatedListener.attach(it, project) }
}
