/*
 * Constructor error for a command that could not be split into arguments.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.rawCommand

/**
 * The argument list stays available to callers, and the message shows it as raw command text.
 */
class CommandSplitError(val args: List<MkParsedArg>) : ConstructorError(MakefileBundle.message("command.cannot.parse.message", args.rawCommand))
