// Stand-in of CLion for running the Makefile plug-in outside it: promises, backed by CompletableFuture.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.function.Consumer

interface Promise<T> {
  val isDone: Boolean

  fun onSuccess(handler: Consumer<in T>): Promise<T>

  fun onError(handler: Consumer<in Throwable>): Promise<T>

  /** The result, waiting at most that long (TimeoutException past it); a failed promise throws its error. */
  fun blockingGet(timeout: Int, unit: TimeUnit): T?
}

open class AsyncPromise<T> : Promise<T> {
  private val future = CompletableFuture<T>()

  override val isDone: Boolean get() = future.isDone

  fun setResult(result: T?) {
    @Suppress("UNCHECKED_CAST")
    future.complete(result as T)
  }

  fun setError(error: Throwable): Boolean = future.completeExceptionally(error)

  /**
   * The message becomes a plain RuntimeException here; IntelliJ wraps it in its own MessageError.
   */
  fun setError(error: String): Boolean = setError(RuntimeException(error))

  override fun onSuccess(handler: Consumer<in T>): Promise<T> = apply { future.thenAccept(handler) }

  override fun onError(handler: Consumer<in Throwable>): Promise<T> = apply {
    future.exceptionally { e -> handler.accept(if (e is CompletionException) e.cause ?: e else e); null }
  }

  override fun blockingGet(timeout: Int, unit: TimeUnit): T? =
    try {
      future.get(timeout.toLong(), unit)
    }
    catch (e: ExecutionException) {
      throw e.cause ?: e
    }
}

object Promises {
  @JvmStatic
  fun <T> resolvedPromise(value: T): Promise<T> = AsyncPromise<T>().also { it.setResult(value) }

  @JvmStatic
  fun <T> resolvedPromise(): Promise<T> = resolvedPromise(null as T)
}
