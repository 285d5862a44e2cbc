// Stand-in of CLion for running the Makefile plug-in outside it: one disposable per running import task, disposed to cancel it.
package com.jetbrains.cidr.external.system.service

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap

class ExternalTaskDisposableCancellationService {
  private val tasks = ConcurrentHashMap<ExternalSystemTaskId, Disposable>()

  /** The task's disposable, or null when the task was already started. */
  fun start(id: ExternalSystemTaskId): Disposable? {
    val disposable = Disposer.newDisposable()
    return if (tasks.putIfAbsent(id, disposable) == null) disposable else null
  }

  fun finish(id: ExternalSystemTaskId) {
    tasks.remove(id)?.let { Disposer.dispose(it) }
  }

  fun cancel(id: ExternalSystemTaskId): Boolean {
    val disposable = tasks.remove(id) ?: return false
    Disposer.dispose(disposable)
    return true
  }

  companion object {
    @JvmStatic
    fun getInstance(): ExternalTaskDisposableCancellationService =
      ApplicationManager.getApplication().getService(ExternalTaskDisposableCancellationService::class.java)
  }
}
