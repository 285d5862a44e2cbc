// Stand-in of CLion for running the Makefile plug-in outside it: process handlers running real processes.
package com.intellij.execution.process

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.util.Key
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()
  private val terminated = CountDownLatch(1)
  private val lock = Any()

  @Volatile var exitCode: Int? = null
    private set

  val isProcessTerminated: Boolean get() = terminated.count == 0L

  fun addProcessListener(listener: ProcessListener) {
    listeners.add(listener)
  }

  open fun startNotify() {
    fire { it.startNotified(ProcessEvent(this)) }
  }

  fun notifyTextAvailable(text: String, outputType: Key<*>) {
    val event = ProcessEvent(this, text)
    fire { it.onTextAvailable(event, outputType) }
  }

  // Not under the lock: a listener blocked in a text event must not block the killing.
  protected fun notifyProcessWillTerminate(willBeDestroyed: Boolean) {
    listeners.forEach { it.processWillTerminate(ProcessEvent(this), willBeDestroyed) }
  }

  protected fun notifyProcessTerminated(code: Int) {
    exitCode = code
    try {
      fire { it.processTerminated(ProcessEvent(this, exitCode = code)) }
    }
    finally {
      terminated.countDown()
    }
  }

  abstract fun destroyProcess()

  fun waitFor() {
    terminated.await()
  }

  private fun fire(action: (ProcessListener) -> Unit) {
    synchronized(lock) { listeners.forEach(action) }
  }
}

abstract class BaseProcessHandler<T : Process>(val process: T, val commandLine: String, val charset: Charset) : ProcessHandler() {

  // Reads stdout and stderr line by line on their own threads; reports the exit once both are drained.
  override fun startNotify() {
    super.startNotify()
    thread(name = "output of $commandLine", isDaemon = true) {
      val stderr = thread(name = "errors of $commandLine", isDaemon = true) { readLines(process.errorStream, ProcessOutputType.STDERR) }
      readLines(process.inputStream, ProcessOutputType.STDOUT)
      stderr.join()
      notifyProcessTerminated(process.waitFor())
    }
  }

  private fun readLines(stream: InputStream, type: ProcessOutputType) {
    try {
      stream.bufferedReader(charset).forEachLine { notifyTextAvailable(it + "\n", type) }
    }
    catch (_: IOException) {
      // the stream was closed because the process was killed
    }
  }

  // Kills the process and all its descendants.
  override fun destroyProcess() {
    notifyProcessWillTerminate(true)
    val descendants = process.descendants().toList()
    process.destroyForcibly()
    descendants.forEach { it.destroyForcibly() }
  }
}

open class OSProcessHandler(commandLine: GeneralCommandLine) :
  BaseProcessHandler<Process>(start(commandLine), commandLine.commandLineString, commandLine.charset) {

  private companion object {
    fun start(commandLine: GeneralCommandLine): Process =
      try {
        commandLine.createProcess()
      }
      catch (e: ExecutionException) {
        throw ProcessNotCreatedException(e.message, e.cause ?: e, commandLine)
      }
  }
}
