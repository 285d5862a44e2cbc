/*
 * Chainable listener that writes debug log lines when a process starts, is about to terminate and
 * has terminated. Each line is prefixed with the calling class's simple name and the alias. It is
 * placed in a chain by logStartStop, which sets the receiving listener as nextInChain.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.processListeners

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.jetbrains.cidr.cpp.makefile.MakefileLog

internal class MkStartStopLogger(
  private val processAlias: String = "make",
  private val commandLine: String,
  private val callingClass: Class<*>,
  nextInChain: ProcessListener? = null
) : MkChainableListener(nextInChain) {

  override fun startNotified(event: ProcessEvent) {
    // The superclass call runs first in every handler, so whatever MkChainableListener does with
    // the event happens before the debug line is written.
    super.startNotified(event)
    MakefileLog.LOG.debug("${callingClass.simpleName}: $processAlias started: $commandLine")
  }

  override fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {
    super.processWillTerminate(event, willBeDestroyed)
    MakefileLog.LOG.debug("${callingClass.simpleName}: $processAlias about to terminate (willBeDestroyed = $willBeDestroyed). ")
  }

  override fun processTerminated(event: ProcessEvent) {
    super.processTerminated(event)
    // The exit code is read from the event, so the logger keeps no state of its own.
    MakefileLog.LOG.debug("${callingClass.simpleName}: $processAlias terminated. Exit code = ${event.exitCode}")
  }
}
