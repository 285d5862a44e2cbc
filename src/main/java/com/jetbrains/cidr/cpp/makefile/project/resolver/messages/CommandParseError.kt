/*
 * Turns a command parser failure into a constructor error that carries the failure's message.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.jetbrains.cidr.cpp.project.command.CPPCommandParserResult

class CommandParseError(failure: CPPCommandParserResult.CPPCommandParserFailure) : ConstructorError(failure.message)
