/*
 * Turns a process's text events into whole lines on two coroutine channels, one for stdout and one
 * for stderr, and then publishes the exit code. Each stream has a pending buffer, guarded by its
 * own monitor, that joins partial chunks until a newline arrives. On termination each buffer's
 * remainder is flushed before the channels are closed and exitCode is completed, so receivers get
 * every line before the close.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.processListeners

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.util.Key
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.SendChannel

/**
 * Sends each line of the process's standard output and error, without its line terminator, to [processOutput] and
 * [processError]; on termination closes both and completes [exitCode].
 */
internal class MkOutputCapturingListener(
  private val processAlias: String = "make",
  private val processOutput: SendChannel<String>,
  private val processError: SendChannel<String>,
  private val exitCode: CompletableDeferred<Int>,
  nextInChain: ProcessListener? = null
) : MkChainableListener(nextInChain) {
  private val outputLine = StringBuilder()
  private val errorLine = StringBuilder()

  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    super.onTextAvailable(event, outputType)
    val text = event.text ?: return
    when (outputType) {
      ProcessOutputType.STDOUT -> synchronized(outputLine) { sendLines(outputLine, text, processOutput) }
      ProcessOutputType.STDERR -> synchronized(errorLine) { sendLines(errorLine, text, processError) }
    }
  }

  override fun processTerminated(event: ProcessEvent) {
    super.processTerminated(event)
    // Without this flush, a last line that has no newline would never reach the channel.
    synchronized(outputLine) { flush(outputLine, processOutput) }
    synchronized(errorLine) { flush(errorLine, processError) }
    processOutput.close()
    processError.close()
    exitCode.complete(event.exitCode)
  }

  // A text event may hold a part of a line, one line or several
  private fun sendLines(pending: StringBuilder, text: String, channel: SendChannel<String>) {
    pending.append(text)
    var end = pending.indexOf("\n")
    while (end >= 0) {
      // A CRLF ending drops the \r too: for "ab\r\ncd" the line sent is "ab", and "cd" stays
      // pending.
      val line = pending.substring(0, if (end > 0 && pending[end - 1] == '\r') end - 1 else end)
      pending.delete(0, end + 1)
      send(channel, line)
      end = pending.indexOf("\n")
    }
  }

  private fun flush(pending: StringBuilder, channel: SendChannel<String>) {
    if (pending.isNotEmpty()) send(channel, pending.toString().removeSuffix("\r"))
    pending.clear()
  }

  private fun send(channel: SendChannel<String>, line: String) {
    // trySend never suspends the listener's thread, so a line that can't be taken at once (closed
    // channel or no room) is dropped with only a debug log.
    if (channel.trySend(line).isFailure && MakefileLog.LOG.isDebugEnabled) {
      MakefileLog.LOG.debug("$processAlias: output line dropped (the channel is closed): $line")
    }
  }
}
