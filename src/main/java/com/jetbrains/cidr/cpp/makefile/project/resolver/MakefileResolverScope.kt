package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.produce

/**
 * The coroutine scope of one load: disposing [cancellationDisposable] (the task being cancelled) cancels the load.
 */
class MakefileResolverScope(
  resolverState: MakefileResolverState,
  val cancellationDisposable: Disposable,
) : CoroutineScope, Disposable {
  override val coroutineContext: CoroutineContext =
    Job() + Dispatchers.Default + CoroutineName("Makefile project load ${resolverState.id}")

  init {
    Disposer.register(cancellationDisposable, this)
  }

  override fun dispose() {
    cancel("Makefile project load cancelled")
  }
}

/**
 * Runs [block] in a new coroutine of this scope and returns the channel it sends to; the channel is closed when
 * [block] ends (with its failure, if any).
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <E> CoroutineScope.produceChannel(
  context: CoroutineContext = EmptyCoroutineContext,
  capacity: Int = Channel.UNLIMITED,
  block: suspend CoroutineScope.(SendChannel<E>) -> Unit,
): ReceiveChannel<E> = produce(context, capacity) { block(channel) }
