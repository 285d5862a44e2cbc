/*
 * Reports one pipeline stage to the external-system sync: onStarted opens a build event named from
 * the prefix, and later events, output and the finish result are attached to it. A callback made
 * before onStarted logs an error and is dropped. Build events go through the resolver's listener,
 * while output goes directly to the sync view.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.intellij.build.SyncViewManager
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.impl.AbstractBuildEvent
import com.intellij.build.events.impl.OutputBuildEventImpl
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemBuildEvent
import com.intellij.openapi.util.NlsSafe
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.MakefileUtil
import org.jetbrains.annotations.NonNls

open class MakefileBasicStageListener(
  @NonNls private val eventPrefix: String,
  private val resolverState: MakefileResolverState
) : MakefilePipelineStageListener {

  /**
   * Written by onStarted and read by the other callbacks, possibly on other threads; null means
   * the stage has not started.
   */
  @Volatile
  private var eventData: MakefileUtil.EventData? = null

  private val viewManager = resolverState.project.service<SyncViewManager>()

  override fun onEvent(event: BuildEvent) {
    if (eventData == null) {
      MakefileLog.LOG.error("MakefileBasicStageListener($eventPrefix): onEvent() called before onStarted()")
      return
    }

    // Events whose parent id is the placeholder "MAKEFILE_REPLACE_ID" are re-parented under this
    // stage's event.
    if (event is AbstractBuildEvent && event.parentId == "MAKEFILE_REPLACE_ID") {
      event.setParentId(eventData!!.id)
    }

    resolverState.listener.onStatusChange(ExternalSystemBuildEvent(resolverState.id, event))
  }

  override fun onStarted() {
    eventData = MakefileUtil.reportEventStart(eventPrefix, resolverState.id, resolverState.listener)
  }

  override fun onFinished(success: Boolean) {
    if (eventData == null) {
      MakefileLog.LOG.error("MakefileBasicStageListener($eventPrefix): onFinished() called before onStarted()")
      return
    }

    // Passes !success, so a failed stage sends true here.
    MakefileUtil.reportEventFinish(!success, eventData!!, resolverState.id, resolverState.listener)
  }

  override fun onOutput(@NlsSafe text: String, outputType: ProcessOutputType) {
    if (eventData == null) {
      MakefileLog.LOG.error("MakefileBasicStageListener($eventPrefix): onOutput() called before onStarted()")
      return
    }

    // Output is marked as stdout only when isStdout accepts its type; any other type is sent as
    // non-stdout.
    viewManager.onEvent(resolverState.id, OutputBuildEventImpl(eventData!!.id, text, ProcessOutputType.isStdout(outputType)))
  }
}
