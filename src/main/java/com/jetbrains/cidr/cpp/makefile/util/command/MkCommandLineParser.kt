package com.jetbrains.cidr.cpp.makefile.util.command

/**
 * Splits a raw command into its arguments.
 */
interface MkCommandLineParser {
  fun MkRawCommand.toParsedArgs(): MkParsedArgsEx
}
