/*
 * Splits a raw command's text into switches with CidrSwitchBuilder using a fixed flags format.
 */
package com.jetbrains.cidr.cpp.makefile.util.command

import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches.Format
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder

internal class MkDefaultCommandLineParser(private val flagsFormat: Format) : MkCommandLineParser {
    override fun MkRawCommand.toParsedArgs(): MkParsedArgsEx {
        val parsed = CidrSwitchBuilder.parseArgs(value, flagsFormat)
        val args = parsed.map(::MkParsedArg)
        // The start and end terminators pass through unchanged, so callers still see how the
        // command was bounded.
        return MkParsedArgsEx(args, startTerminator, endTerminator)
    }
}
