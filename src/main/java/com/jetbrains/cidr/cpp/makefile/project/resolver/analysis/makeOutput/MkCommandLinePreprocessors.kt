package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg

/**
 * One step of command preprocessing (compiler wrappers, automake idioms, …): turns a command into zero or more
 * commands or warnings.
 */
interface MkCommandLinePreprocessor {
  /**
   * @param directoryStack the current directories of make and the shell, the innermost first
   */
  fun preprocess(
    input: MkCommandLinePreprocessorResult,
    directoryStack: List<MkParsedArg>,
  ): Sequence<MkCommandLinePreprocessorResult>
}
