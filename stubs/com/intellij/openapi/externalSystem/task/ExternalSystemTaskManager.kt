// Stand-in of CLion for running the Makefile plug-in outside it: the external-system task manager contract.
package com.intellij.openapi.externalSystem.task

import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener

interface ExternalSystemTaskManager<S : ExternalSystemExecutionSettings> {
  fun cancelTask(id: ExternalSystemTaskId, listener: ExternalSystemTaskNotificationListener): Boolean
}
