/*
 * Copies what a process prints into a log file while passing every event on down the listener
 * chain. The file is opened on start only when the property holds a non-blank path. Each chunk of
 * text is written under the object's lock, and the writer is closed on termination. A failed open
 * or write is logged and turns logging off without stopping the process or the chain.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.processListeners

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.util.Key
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.util.MkPropertiesProvider
import java.io.IOException
import java.io.Writer
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Paths

/**
 * Writes the process's output to the file named by the property [LOG_FILE_PROPERTY], when it is set.
 */
internal class MkOutputLogger(
  private val standardStreamsCharset: Charset,
  private val propertiesProvider: MkPropertiesProvider,
  nextInChain: ProcessListener? = null
) : MkChainableListener(nextInChain) {
  /**
   * Null while logging is off, has failed or is finished; it is read and set only under the lock
   * on this.
   */
  private var writer: Writer? = null

  override fun startNotified(event: ProcessEvent) {
    super.startNotified(event)
    val logFile = propertiesProvider.get(LOG_FILE_PROPERTY)?.takeIf { it.isNotBlank() } ?: return
    try {
      // Files.newBufferedWriter truncates an existing file by default, so each run starts a fresh
      // log.
      synchronized(this) { writer = Files.newBufferedWriter(Paths.get(logFile), standardStreamsCharset) }
    }
    catch (e: IOException) {
      MakefileLog.LOG.warn("Unable to write the make output to \"$logFile\"", e)
    }
  }

  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    super.onTextAvailable(event, outputType)
    val text = event.text ?: return
    synchronized(this) {
      try {
        writer?.write(text)
      }
      catch (e: IOException) {
        MakefileLog.LOG.warn("Unable to write the make output", e)
        // After a write error the writer is dropped, so later chunks are skipped instead of
        // failing again.
        runCatching { writer?.close() }
        writer = null
      }
    }
  }

  override fun processTerminated(event: ProcessEvent) {
    synchronized(this) {
      writer?.close()
      writer = null
    }
    super.processTerminated(event)
  }

  companion object {
    /** The file that receives make's output; unset, nothing is written. */
    const val LOG_FILE_PROPERTY = "makefile.output.log.file"
  }
}
