// Stand-in of CLion for running the Makefile plug-in outside it: the application (headless; the EDT is the Swing event thread).
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentContainer
import com.intellij.openapi.util.Computable
import com.intellij.util.ConcurrencyUtil
import com.intellij.util.messages.MessageBus
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities

/**
 * Fixed here: never unit-test mode, always headless; IntelliJ reports how it actually runs.
 */
class Application internal constructor() {
  private val services = ComponentContainer(null)
  private val pool = Executors.newCachedThreadPool(ConcurrencyUtil.newNamedThreadFactory("ApplicationImpl pooled thread"))
  val messageBus: MessageBus = MessageBus(null)

  val isUnitTestMode: Boolean get() = false
  val isHeadlessEnvironment: Boolean get() = true
  val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()

  fun assertIsDispatchThread() = check(isDispatchThread) { "Access is allowed from the event dispatch thread only" }

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  /**
   * The modality state is ignored, whereas IntelliJ holds the runnable until that modality allows
   * it.
   */
  fun invokeLater(runnable: Runnable, state: ModalityState) = SwingUtilities.invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread) return runnable.run()
    try {
      SwingUtilities.invokeAndWait(runnable)
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  fun executeOnPooledThread(runnable: Runnable): Future<*> = pool.submit(runnable)

  /**
   * Both actions here just compute, with no read or write lock, unlike IntelliJ.
   */
  fun <T> runWriteAction(computable: Computable<T>): T = computable.compute()

  fun <T> runReadAction(computable: Computable<T>): T = computable.compute()

  fun <T> getService(serviceClass: Class<T>): T = services.getService(serviceClass)
}

object ApplicationManager {
  private val instance by lazy { Application() }

  @JvmStatic
  fun getApplication(): Application = instance
}

class ModalityState private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmField
    val NON_MODAL = ModalityState("NON_MODAL")

    @JvmStatic
    fun defaultModalityState(): ModalityState = NON_MODAL
  }
}

fun <T> invokeAndWaitIfNeeded(modalityState: ModalityState? = null, runnable: () -> T): T {
  var result: Result<T>? = null
  ApplicationManager.getApplication().invokeAndWait { result = runCatching(runnable) }
  return result!!.getOrThrow()
}
