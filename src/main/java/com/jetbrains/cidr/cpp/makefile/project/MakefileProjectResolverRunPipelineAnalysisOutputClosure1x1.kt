package com.jetbrains.cidr.cpp.makefile.project

import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MakefileProjectAnalyzerWrapper
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel

internal class MakefileProjectResolverRunPipelineAnalysisOutputClosure1x1(
  private val closure: MakefileProjectResolverRunPipelineClosure
) : suspend (CoroutineScope, SendChannel<MakefileAnalysisMessage>) -> Unit {
  override suspend fun invoke(produceScope: CoroutineScope, channel: SendChannel<MakefileAnalysisMessage>) {
    val wrapper = MakefileProjectAnalyzerWrapper(closure.state, closure.arbiter.analyzerListener, closure.scope,
                                                 produceScope.coroutineContext)
    wrapper.analyze(channel)
  }
}
