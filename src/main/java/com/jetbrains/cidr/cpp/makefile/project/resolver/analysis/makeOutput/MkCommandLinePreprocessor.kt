/*
 * Chains the preprocessors over one parsed command. Starting from a single regular-command result,
 * each preprocessor is applied lazily to every result the previous stage yields, so one command
 * may expand into several commands or warnings.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArgsEx

fun List<MkCommandLinePreprocessor>.fold(
  args: MkParsedArgsEx,
  directoryStack: List<MkParsedArg>,
): Sequence<MkCommandLinePreprocessorResult> {
  var stream = sequenceOf<MkCommandLinePreprocessorResult>(MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedRegularCommand(args))
  for (preprocessor in this) {
    // This is captured before reassignment so the lambda reads the previous stage; capturing the
    // var itself would make the final sequence iterate itself endlessly.
    val streamSnapshot = stream
    stream = sequence {
      for (result in streamSnapshot) {
        yieldAll(preprocessor.preprocess(result, directoryStack))
      }
    }
  }
  return stream
}
