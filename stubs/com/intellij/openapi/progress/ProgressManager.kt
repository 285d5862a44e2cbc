// Stand-in of CLion for running the Makefile plug-in outside it: progress indicators (no progress UI here).
package com.intellij.openapi.progress

interface ProgressIndicator {
  val isCanceled: Boolean
  var text: String?

  fun cancel()
}

open class EmptyProgressIndicator : ProgressIndicator {
  @Volatile
  private var canceled = false
  final override val isCanceled: Boolean get() = canceled
  override var text: String? = null

  override fun cancel() {
    canceled = true
  }
}

class ProgressManager private constructor() {
  // Background tasks run synchronously on the calling thread without an indicator.
  val progressIndicator: ProgressIndicator? get() = null

  companion object {
    private val instance = ProgressManager()

    @JvmStatic
    fun getInstance(): ProgressManager = instance

    @JvmStatic
    fun checkCanceled() = Unit
  }
}
