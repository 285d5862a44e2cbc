/*
 * Buffers a pipeline stage's build events, output and finish result until replay() is called, then
 * forwards them to a delegate. After replay, each callback queues its item and at once drains all
 * queues, so later calls pass straight through.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.intellij.build.events.BuildEvent
import com.intellij.execution.process.ProcessOutputType
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicReference

class AccumulatingStageListener(val delegate: MakefilePipelineStageListener) : MakefilePipelineStageListener {
  private val state = AtomicReference(State.ACCUMULATING)
  private val eventAccumulator: LinkedList<BuildEvent> = LinkedList()
  private val outputAccumulator: LinkedList<OutputEvent> = LinkedList()
  /**
   * Holds one pending finish result; compareAndSet keeps the first onFinished value and ignores
   * later ones until it is drained.
   */
  private val finishedAccumulator: AtomicReference<FinishedEvent> = AtomicReference(null)

  override fun onEvent(event: BuildEvent) {
    synchronized(eventAccumulator) {
      eventAccumulator.add(event)
    }

    if (state.get() == State.DELEGATING) {
      emptyAccumulators()
    }
  }

  /**
   * Ignored because replay() calls the delegate's onStarted itself, before any forwarded event.
   */
  override fun onStarted() { }

  override fun onFinished(success: Boolean) {
    finishedAccumulator.compareAndSet(null, FinishedEvent(success))

    if (state.get() == State.DELEGATING) {
      emptyAccumulators()
    }
  }

  override fun onOutput(text: String, outputType: ProcessOutputType) {
    synchronized(outputAccumulator) {
      outputAccumulator.add(OutputEvent(text, outputType))
    }

    if (state.get() == State.DELEGATING) {
      emptyAccumulators()
    }
  }

  fun replay()
  {
    // Only the first replay() switches state and forwards anything; a repeated call does nothing.
    if (state.compareAndSet(State.ACCUMULATING, State.DELEGATING)) {
      synchronized(eventAccumulator) {
        delegate.onStarted()

        emptyAccumulators()
      }
    }
  }

  /**
   * Drains all events, then all output, then the finish result. onFinished therefore comes last,
   * but events and output are not interleaved in arrival order.
   */
  private fun emptyAccumulators() {
    synchronized(eventAccumulator) {
      var event = eventAccumulator.poll()
      while (event != null) {
        delegate.onEvent(event)

        event = eventAccumulator.poll()
      }
    }

    synchronized(outputAccumulator) {
      var output = outputAccumulator.poll()
      while (output != null) {
        delegate.onOutput(output.text, output.outputType)

        output = outputAccumulator.poll()
      }
    }


    val finishedEvent = finishedAccumulator.getAndSet(null)
    if (finishedEvent != null) {
      delegate.onFinished(finishedEvent.success)
    }
  }

  private enum class State {
    ACCUMULATING,
    DELEGATING
  }

  private data class OutputEvent(val text: String, val outputType: ProcessOutputType)
  private data class FinishedEvent(val success: Boolean)
}
