// Stand-in of CLion for running the Makefile plug-in outside it: progress events of external-system tasks.
package com.intellij.openapi.externalSystem.model.task.event

import com.intellij.build.events.BuildEvent
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationEvent

interface OperationDescriptor {
  val displayName: String
  val eventTime: Long
}

interface TaskOperationDescriptor : OperationDescriptor {
  val taskName: String?
}

class TaskOperationDescriptorImpl(
  override val displayName: String,
  override val eventTime: Long,
  override val taskName: String?
) : TaskOperationDescriptor

interface ExternalSystemProgressEvent<T : OperationDescriptor> {
  val eventId: String
  val parentEventId: String?
  val descriptor: T
  val eventTime: Long
}

interface ExternalSystemStartEvent<T : OperationDescriptor> : ExternalSystemProgressEvent<T>

class ExternalSystemStartEventImpl<T : OperationDescriptor>(
  override val eventId: String,
  override val parentEventId: String?,
  override val descriptor: T
) : ExternalSystemStartEvent<T> {
  override val eventTime: Long get() = descriptor.eventTime
}

class ExternalSystemFinishEventImpl<T : OperationDescriptor>(
  override val eventId: String,
  override val parentEventId: String?,
  override val descriptor: T,
  val operationResult: DefaultOperationResult
) : ExternalSystemProgressEvent<T> {
  override val eventTime: Long get() = operationResult.endTime
}

open class DefaultOperationResult(val startTime: Long, val endTime: Long)

class SuccessResultImpl(startTime: Long, endTime: Long, val isUpToDate: Boolean) : DefaultOperationResult(startTime, endTime)

class FailureResultImpl(startTime: Long, endTime: Long, val failures: List<Any>) : DefaultOperationResult(startTime, endTime)

/** A task's progress event (start/finish of a stage). */
class ExternalSystemTaskExecutionEvent(id: ExternalSystemTaskId, val progressEvent: ExternalSystemProgressEvent<*>) :
  ExternalSystemTaskNotificationEvent(id)

/** A build event (message, issue, output) reported during a task. */
class ExternalSystemBuildEvent(id: ExternalSystemTaskId, val buildEvent: BuildEvent) : ExternalSystemTaskNotificationEvent(id)
