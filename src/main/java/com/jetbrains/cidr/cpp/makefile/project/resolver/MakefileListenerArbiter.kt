package com.jetbrains.cidr.cpp.makefile.project.resolver

import java.util.concurrent.atomic.AtomicBoolean

/**
 * The listeners of the load stages. The stages may run at the same time, but the sync view shows them one after
 * another: upload, analyzer, constructor. Each stage's events are held back until the previous stage has finished.
 */
class MakefileListenerArbiter(resolverState: MakefileResolverState, hasUploadStage: Boolean) {
  val constructorListener: AccumulatingStageListener =
    AccumulatingStageListener(StageListener(CONSTRUCTOR_EVENT_PREFIX, resolverState, null))

  val analyzerListener: AccumulatingStageListener =
    AccumulatingStageListener(StageListener(ANALYZER_EVENT_PREFIX, resolverState, constructorListener))

  val uploadListener: AccumulatingStageListener =
    AccumulatingStageListener(StageListener(UPLOAD_EVENT_PREFIX, resolverState, analyzerListener))

  init {
    (if (hasUploadStage) uploadListener else analyzerListener).replay()
  }

  // Reports a stage and, once its end is reported, lets the next stage report its held-back events
  private class StageListener(
    eventPrefix: String,
    resolverState: MakefileResolverState,
    private val next: AccumulatingStageListener?,
  ) : MakefileBasicStageListener(eventPrefix, resolverState) {
    private val finished = AtomicBoolean(false)

    override fun onFinished(success: Boolean) {
      if (!finished.compareAndSet(false, true)) return
      super.onFinished(success)
      next?.replay()
    }
  }

  companion object {
    const val UPLOAD_EVENT_PREFIX = "makefile.upload"
    const val ANALYZER_EVENT_PREFIX = "makefile.analyzer"
    const val CONSTRUCTOR_EVENT_PREFIX = "makefile.constructor"
  }
}
