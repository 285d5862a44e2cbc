// Stand-in of CLion for running the Makefile plug-in outside it: process events, listeners, output types.
package com.intellij.execution.process

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

class ProcessEvent(val processHandler: ProcessHandler, val text: String = "", val exitCode: Int = 0)

interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}
  fun processTerminated(event: ProcessEvent) {}
  fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {}
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
}

abstract class ProcessAdapter : ProcessListener

class ProcessOutputType(name: String) : Key<Any>(name) {
  companion object {
    @JvmField val STDOUT = ProcessOutputType("stdout")
    @JvmField val STDERR = ProcessOutputType("stderr")

    @JvmStatic fun tryCast(key: Key<*>): ProcessOutputType? = key as? ProcessOutputType
    /**
     * Only STDOUT itself counts; the IDE's class also accepts types based on stdout.
     */
    @JvmStatic fun isStdout(key: Key<*>): Boolean = key == STDOUT
  }
}

class ProcessNotCreatedException(message: String?, cause: Throwable?, val commandLine: GeneralCommandLine) :
  ExecutionException(message, cause)

object ProcessTerminatedListener {
  // The IDE would print "Process finished with exit code N" into the console; the stand-in stays quiet.
  @JvmStatic fun attach(handler: ProcessHandler, project: Project?) {}
}
