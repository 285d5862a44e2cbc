package com.jetbrains.cidr.cpp.makefile.project

import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileListenerArbiter
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverScope
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.constructor.MakefileProjectConstructorWrapper
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileConstructorMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.produceChannel
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.withContext

internal class MakefileProjectResolverRunPipelineClosure(
  internal val resolver: MakefileProjectResolver,
  internal val scope: MakefileResolverScope,
  internal val state: MakefileResolverState,
  internal val arbiter: MakefileListenerArbiter
) : suspend (CoroutineScope) -> DataNode<ProjectData> {

  override suspend fun invoke(outerScope: CoroutineScope): DataNode<ProjectData> {
    // The analyzer runs in the resolver scope, the constructor in the caller's scope
    val analysisOutput = scope.produceChannel(
      context = CoroutineName("project analyzer wrapper"),
      block = MakefileProjectResolverRunPipelineAnalysisOutputClosure1x1(this)
    )

    val constructorOutput = AtomicReference<ReceiveChannel<MakefileConstructorMessage>?>(
      outerScope.produceChannel(context = CoroutineName("project constructor wrapper")) {
        MakefileProjectConstructorWrapper(state, arbiter.constructorListener, scope, coroutineContext)
          .construct(
            analysisOutput,
            it
          )
      }
    )

    return withContext(CoroutineName("build tree"), MakefileProjectResolverRunPipelineClosure1x1(this, constructorOutput))
  }
}
