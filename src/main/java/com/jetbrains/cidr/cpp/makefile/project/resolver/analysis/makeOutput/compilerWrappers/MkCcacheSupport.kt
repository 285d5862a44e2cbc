/*
 * Unwraps ccache invocations found in make output, so later stages see the real compiler or linker
 * command. preprocess forwards warnings unchanged, sends commands to preprocessImpl, and yields
 * nothing for any other result. preprocessImpl tests the first argument's file name with the
 * Path.isCcache helper. It then drops ccache and its leading options and yields the remaining
 * arguments as a command of the same kind.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.compilerWrappers

import com.jetbrains.cidr.cpp.io.CPPPathFactory
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessor
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult.MkCommandLinePreprocessorWarning
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult.MkPreprocessedCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedAsmCompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedCompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedCompilationOrLinkCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedLinkCommand
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArgsEx
import java.nio.file.InvalidPathException
import kotlin.sequences.Sequence
import kotlin.sequences.sequence

internal class MkCcacheSupport(private val pathFactory: CPPPathFactory) : MkCommandLinePreprocessor {
  override fun preprocess(
    input: MkCommandLinePreprocessorResult, directoryStack: List<MkParsedArg>,
  ): Sequence<MkCommandLinePreprocessorResult> = sequence {
    if (input is MkPreprocessedCommand) {
      yieldAll(preprocessImpl(input))
    }
    else if (input is MkCommandLinePreprocessorWarning) {
      yield(input)
    }
  }

  private fun preprocessImpl(input: MkPreprocessedCommand) : Sequence<MkCommandLinePreprocessorResult> =
    sequence {
      val args = input.args
      // Commands whose first argument is not ccache, including empty argument lists, are passed
      // through untouched.
      if (!args.isCcacheInvocation()) {
        yield(input)
        return@sequence
      }

      val ccacheArguments = args.subList(1, args.size)
      val subcommand = mutableListOf<MkParsedArg>()

      // Leading options belong to ccache itself; the wrapped command starts at the first non-option argument.
      var ccacheArgumentsSeen = false
      ccacheArguments
        .forEach { arg ->
          if (!arg.isCommandLineOption()) {
            // Once set, the flag stays true, so options after the wrapped program are kept; for
            // example [ccache, -s, gcc, -c, a.c] gives [gcc, -c, a.c].
            ccacheArgumentsSeen = true
          }

          // A bare "--" is dropped wherever it appears, not only before the wrapped program.
          if (ccacheArgumentsSeen && !arg.isEndOfOptions()) {
            subcommand.add(arg)
          }
        }

      // If only ccache options were present, nothing is yielded and the command vanishes from the
      // results.
      if (subcommand.isNotEmpty()) {
        // The new argument list keeps the original start and end terminators.
        val subcommandEx = MkParsedArgsEx(subcommand, args.startTerminator, args.endTerminator)
        // The rebuilt command keeps the input's kind, and any other kind becomes a
        // compilation-or-link command.
        yield(
          when (input) {
            is MkPreprocessedAsmCompilationCommand -> MkPreprocessedAsmCompilationCommand(subcommandEx)
            is MkPreprocessedCompilationCommand -> MkPreprocessedCompilationCommand(subcommandEx)
            is MkPreprocessedLinkCommand -> MkPreprocessedLinkCommand(subcommandEx)
            else -> MkPreprocessedCompilationOrLinkCommand(subcommandEx)
          }
        )
      }
    }

  private fun List<MkParsedArg>.isCcacheInvocation(): Boolean =
    isNotEmpty() && this[0].isCcache()

  /**
   * An argument that cannot be turned into a path counts as not ccache instead of failing the
   * preprocessing.
   */
  private fun MkParsedArg.isCcache(): Boolean =
    try {
      pathFactory.getPath(value)
    }
    catch (ipe: InvalidPathException) {
      val message = ipe.message ?: ipe.toString()
      null
    }?.isCcache() ?: false
}
