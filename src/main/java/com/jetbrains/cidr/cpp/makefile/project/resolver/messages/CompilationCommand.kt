/*
 * An analysis message that records one compilation command: its directory and its arguments, both
 * shown in the localized text.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.rawCommand

/**
 * As a data class, equality and hashing use directory and args, not the message.
 */
data class CompilationCommand(
  val directory: MkParsedArg,
  val args: List<MkParsedArg>
) : MakefileAnalysisMessage(MakefileBundle.message("analysis.compilation.command.message", directory, args.rawCommand))
