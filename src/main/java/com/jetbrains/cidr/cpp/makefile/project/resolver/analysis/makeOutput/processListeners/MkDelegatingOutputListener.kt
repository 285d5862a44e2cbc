/*
 * A link in the listener chain that passes each piece of process output, together with its output
 * type, to a callback.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.processListeners

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.util.Key

/**
 * Shows the process's output through [outputListener] (the stage's output in the sync view).
 */
internal class MkDelegatingOutputListener(
  private val outputListener: (text: String, type: ProcessOutputType) -> Unit,
  nextInChain: ProcessListener? = null
) : MkChainableListener(nextInChain) {
  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    // Passes the event on first, so later listeners see it even when the text is null or the type
    // is skipped below.
    super.onTextAvailable(event, outputType)
    val text = event.text ?: return
    // Only keys that are process output types (such as stdout, stderr or system) reach the
    // callback; other keys are dropped here.
    if (outputType is ProcessOutputType) {
      outputListener(text, outputType)
    }
  }
}
