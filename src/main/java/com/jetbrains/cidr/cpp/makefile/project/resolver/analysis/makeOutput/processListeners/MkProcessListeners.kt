/*
 * Factory and extension helpers that assemble chains of process listeners. captureOutput creates
 * the listener that receives the two output channels and the deferred exit code. Each extension
 * function passes its receiver into the new listener it creates. A chain is therefore built by
 * calling them one after another on each previous result, and the listener returned last wraps all
 * the earlier ones.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.processListeners

import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.jetbrains.cidr.cpp.makefile.util.MkPropertiesProvider

import java.nio.charset.Charset

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.SendChannel

internal fun captureOutput(
  processAlias: String = "make",
  processOutput: SendChannel<String>,
  processError: SendChannel<String>,
  exitCode: CompletableDeferred<Int>
): ProcessListener = MkOutputCapturingListener(
  processAlias = processAlias,
  processOutput = processOutput,
  processError = processError,
  exitCode = exitCode
)

/**
 * The callback gets each text fragment together with its output type.
 */
internal fun ProcessListener.withOutputListener(
  outputListener: (text: String, type: ProcessOutputType) -> Unit
): ProcessListener = MkDelegatingOutputListener(outputListener, this)

internal fun ProcessListener.logStartStop(
  processAlias: String = "make",
  commandLine: String,
  callingClass: Class<*>
): ProcessListener = MkStartStopLogger(
  processAlias = processAlias,
  commandLine = commandLine,
  callingClass = callingClass,
  nextInChain = this
)

internal fun ProcessListener.logProcessOutputToFile(
  standardStreamsCharset: Charset,
  propertiesProvider: MkPropertiesProvider
): ProcessListener = MkOutputLogger(standardStreamsCharset, propertiesProvider, this)
