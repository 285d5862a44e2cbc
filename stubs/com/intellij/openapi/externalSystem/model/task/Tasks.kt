// Stand-in of CLion for running the Makefile plug-in outside it: external-system task ids, notifications and listener.
package com.intellij.openapi.externalSystem.model.task

import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicLong

class ExternalSystemTaskId(val projectSystemId: ProjectSystemId, private val project: Project) {
  private val number = COUNTER.incrementAndGet()

  fun findProject(): Project? = if (project.isDisposed) null else project

  override fun toString() = "$projectSystemId:task-$number"

  private companion object {
    val COUNTER = AtomicLong()
  }
}

open class ExternalSystemTaskNotificationEvent(val id: ExternalSystemTaskId)

interface ExternalSystemTaskNotificationListener {
  fun onStatusChange(event: ExternalSystemTaskNotificationEvent)
}
