/*
 * Error for a command line that could not be parsed, keeping the parser exception as its cause
 * when one is given.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.rawCommand
import com.jetbrains.cidr.lang.toolchains.CidrCommandLineParserException

class CommandLineParseError(
  args: List<MkParsedArg>,
  cause: CidrCommandLineParserException? = null,
) : ConstructorError(
  message = cause?.message ?: MakefileBundle.message("command.cannot.parse.message", args.rawCommand),
  cause = cause
)
