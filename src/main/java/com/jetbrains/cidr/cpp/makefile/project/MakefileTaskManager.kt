/*
 * Gives the Makefile external system a task manager that refuses cancellation: cancelTask returns
 * false for any task id and never calls the listener.
 */
package com.jetbrains.cidr.cpp.makefile.project

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.task.ExternalSystemTaskManager
import com.jetbrains.cidr.cpp.makefile.settings.MakefileExecutionSettings

class MakefileTaskManager : ExternalSystemTaskManager<MakefileExecutionSettings> {
    override fun cancelTask(id: ExternalSystemTaskId, listener: ExternalSystemTaskNotificationListener) = false
}
