package com.jetbrains.cidr.cpp.makefile.project.resolver.constructor

import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileProjectConstructor
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AnalysisError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AnalysisStatus
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CacheUsedInfoMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileConstructorMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ModuleStructureMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.StoredCompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.toConstructorError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.toConstructorStatus
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * Turns the analyzer's messages into the module of the project: a resolve configuration per source file and the
 * build targets. Files that make did not print this time come back from the last load's snapshot.
 */
class MakefileProjectConstructorImpl(
  private val resolverState: MakefileResolverState,
  override val coroutineContext: CoroutineContext,
) : MakefileProjectConstructor {

  override suspend fun construct(
    input: ReceiveChannel<MakefileAnalysisMessage>,
    output: SendChannel<MakefileConstructorMessage>,
  ) {
    val pimpl = MakefileProjectConstructorPImpl(resolverState, this)

    for (message in input) {
      when (message) {
        is AnalysisError -> output.send(message.toConstructorError())
        is AnalysisStatus -> output.send(message.toConstructorStatus())
        else -> pimpl.process(message).forEach { output.send(it) }
      }
    }

    val storedCommands = resolverState.commandsMerger.remainingCommands
    if (storedCommands.isNotEmpty()) {
      MakefileLog.LOG.debug("Makefile constructor: ${storedCommands.size} commands come from the last load")
      for (command in storedCommands) {
        pimpl.process(StoredCompilationCommand(command)).forEach { output.send(it) }
      }
      output.send(CacheUsedInfoMessage(storedCommands.size))
    }

    output.send(ModuleStructureMessage(pimpl.buildTree()))
  }
}

/** Whether [extension] (without the dot) is that of an object file or a library, i.e. a link input. */
fun isObjectFileExtension(extension: String?): Boolean = extension in OCFileTypeHelpers.objExtensions()
