/*
 * Forms a chain of process listeners in which each callback is passed on to the next listener, if
 * there is one. Subclasses override a callback, call super and add their own handling, so every
 * listener in the chain sees each event; the last listener has no next one, and the chain stops
 * there.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.processListeners

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.util.Key

/**
 * A process listener that passes every event on to [nextInChain] (subclasses call `super` to do so).
 */
internal open class MkChainableListener(private val nextInChain: ProcessListener? = null) : ProcessListener {
  override fun startNotified(event: ProcessEvent) {
    nextInChain?.startNotified(event)
  }

  override fun processTerminated(event: ProcessEvent) {
    nextInChain?.processTerminated(event)
  }

  override fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {
    nextInChain?.processWillTerminate(event, willBeDestroyed)
  }

  /**
   * Output text is passed on in the same way as the start and termination events.
   */
  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    nextInChain?.onTextAvailable(event, outputType)
  }
}
