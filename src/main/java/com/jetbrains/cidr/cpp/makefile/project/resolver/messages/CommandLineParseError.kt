package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArgs
import com.jetbrains.cidr.lang.toolchains.CidrCommandLineParserException

class CommandLineParseError(
  args: List<MkParsedArg>,
  cause: CidrCommandLineParserException? = null,
) : ConstructorError(
  message = cause?.message ?: MakefileBundle.message("command.cannot.parse.message", MkParsedArgs.getRawCommand(args)),
  cause = cause
)
