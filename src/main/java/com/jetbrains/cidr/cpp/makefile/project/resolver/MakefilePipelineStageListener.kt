package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.intellij.build.events.BuildEvent
import com.intellij.execution.process.ProcessOutputType

/**
 * Listens to one stage of the load pipeline (upload, analyzer, constructor): what the sync view shows of it.
 */
interface MakefilePipelineStageListener {
  fun onEvent(event: BuildEvent)

  fun onStarted()

  fun onFinished(success: Boolean)

  fun onOutput(text: String, outputType: ProcessOutputType)
}
