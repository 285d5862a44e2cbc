/*
 * Declares the load step that turns analyzer messages into constructor messages. Because it is a
 * coroutine scope, an implementation can start its own coroutines for this work.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileConstructorMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * Builds the project model out of the analyzer's messages.
 */
interface MakefileProjectConstructor : CoroutineScope {
  /**
   * Reads analysis messages from input and sends the resulting constructor messages to output,
   * suspending while it waits on either channel.
   */
  suspend fun construct(input: ReceiveChannel<MakefileAnalysisMessage>, output: SendChannel<MakefileConstructorMessage>)
}
