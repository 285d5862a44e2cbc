/*
 * Reports a link command by its raw text; it is both a constructor error and a status message, so
 * it matches checks for either.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.rawCommand

class LinkCommandError(args: List<MkParsedArg>) : ConstructorError(MakefileBundle.message("command.link.command.message", args.rawCommand)), MakefileStatusMessage
