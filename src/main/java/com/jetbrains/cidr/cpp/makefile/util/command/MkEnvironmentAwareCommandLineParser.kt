/*
 * Chooses a command-line parser from the CPP environment. MinGW environments use
 * MkMinGwCommandLineParser; all others use a default parser with the environment's flags format.
 * The choice is made on each toParsedArgs call. The companion turns an environment, or anything
 * exposing one, into a parser.
 */
package com.jetbrains.cidr.cpp.makefile.util.command

import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAware
import com.jetbrains.cidr.cpp.toolchains.CPPCompilerSwitchesUtil
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment

interface MkEnvironmentAwareCommandLineParser : MkEnvironmentAware, MkCommandLineParser {
  override fun MkRawCommand.toParsedArgs(): MkParsedArgsEx {
    val parser: MkCommandLineParser = when {
      environment.isMinGW -> MkMinGwCommandLineParser
      else -> {
        val flagsFormat = CPPCompilerSwitchesUtil.getFlagsFormat(environment)
        MkDefaultCommandLineParser(flagsFormat)
      }
    }

    // with(parser) brings the chosen parser's member extension into scope, and the label passes
    // the same raw command, so this delegates instead of recursing.
    return with(parser) { this@toParsedArgs.toParsedArgs() }
  }

  companion object {
    fun CPPEnvironment.asCommandLineParser(): MkCommandLineParser = object : MkEnvironmentAwareCommandLineParser {
      override val environment: CPPEnvironment = this@asCommandLineParser
    }

    /**
     * Reuses the CPPEnvironment overload, so both make the same parser choice.
     */
    fun MkEnvironmentAware.asCommandLineParser(): MkCommandLineParser =
        environment.asCommandLineParser()
  }
}
