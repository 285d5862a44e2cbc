package com.jetbrains.cidr.cpp.makefile.project

import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileConstructorMessage

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel

internal class MakefileProjectResolverRunPipelineClosure1x1(
  private val closure: MakefileProjectResolverRunPipelineClosure,
  private val constructorOutput: AtomicReference<ReceiveChannel<MakefileConstructorMessage>?>
) : suspend (CoroutineScope) -> DataNode<ProjectData> {
  override suspend fun invoke(coroutineScope: CoroutineScope): DataNode<ProjectData> {
    return closure.resolver.buildTree(closure.state, constructorOutput.get()!!)
  }
}
