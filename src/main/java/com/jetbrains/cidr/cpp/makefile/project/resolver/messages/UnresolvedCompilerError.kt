/*
 * Constructor error for a compiler that could not be resolved from parsed arguments; it is also a
 * MakefileStatusMessage.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.rawCommand
import com.jetbrains.cidr.cpp.project.command.CPPCompilationCommandConverter

/**
 * The exception's own message comes first; if it is null, a cannot-parse message shows
 * args.rawCommand.
 */
internal class UnresolvedCompilerError(cause: CPPCompilationCommandConverter.UnresolvedCompilerException, args: List<MkParsedArg>)
    : ConstructorError(cause.message ?: MakefileBundle.message("command.cannot.parse.message", args.rawCommand), cause),
        MakefileStatusMessage
