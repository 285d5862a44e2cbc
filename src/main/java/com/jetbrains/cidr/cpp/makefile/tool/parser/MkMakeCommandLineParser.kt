/*
 * Contract for turning tokenized make arguments into an MkMakeCommandLine; getInstance defaults to
 * GNU and throws IllegalArgumentException for NMAKE.
 */
package com.jetbrains.cidr.cpp.makefile.tool.parser

import com.jetbrains.cidr.cpp.makefile.tool.MakeType
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg

interface MkMakeCommandLineParser {
  companion object {
    fun getInstance(type: MakeType = MakeType.GNU): MkMakeCommandLineParser {
      return when (type) {
        MakeType.GNU -> MkGnuMakeCommandLineParser()
        MakeType.NMAKE -> throw IllegalArgumentException()
      }
    }
  }

  fun parse(tokens: List<MkParsedArg>): MkMakeCommandLine
}
