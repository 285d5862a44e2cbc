/*
 * Models what a preprocessing step can emit: a warning that carries only a message, or a command
 * whose subclass records the kind of invocation (regular, compilation or link, compilation,
 * assembly compilation, link). Commands are rebuilt through copy, which keeps that subclass while
 * transforming the arguments, so later steps can rewrite args without losing the classification.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MkWarningMessage
import com.jetbrains.cidr.cpp.makefile.util.command.rawCommand
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArgsEx
import org.jetbrains.annotations.Nls

/**
 * Outcome of a command line preprocessing step: either a (possibly transformed) command or a warning.
 */
sealed class MkCommandLinePreprocessorResult {

  class MkCommandLinePreprocessorWarning(@Nls override val message: String) : MkCommandLinePreprocessorResult(), MkWarningMessage {
    /**
     * Warnings compare by message text alone, so duplicate messages collapse in sets and compare
     * equal regardless of which step produced them.
     */
    override fun equals(other: Any?): Boolean = other is MkCommandLinePreprocessorWarning && this.message == other.message
    override fun hashCode(): Int = message.hashCode()
    override fun toString(): String = javaClass.simpleName + "(\"" + message + "\")"
  }

  sealed class MkPreprocessedCommand(internal val args: MkParsedArgsEx) : MkCommandLinePreprocessorResult() {
    /**
     * Each subclass returns a new instance of its own class built from transformArgs(args). With
     * the default identity transform, copy() is a duplicate that preserves the kind. Overrides
     * inherit this default.
     */
    internal abstract fun copy(transformArgs: (MkParsedArgsEx) -> MkParsedArgsEx = { it }): MkPreprocessedCommand
    /**
     * Equality requires the exact runtime class, so a compilation command and a link command with
     * equal args are unequal. hashCode uses only args, which stays consistent because equal
     * commands always have equal args.
     */
    final override fun equals(other: Any?): Boolean = other is MkPreprocessedCommand && javaClass == other.javaClass && this.args == other.args
    final override fun hashCode(): Int = args.hashCode()
    final override fun toString(): String = javaClass.simpleName + "(\"" + args.rawCommand + "\")"

    class MkPreprocessedRegularCommand(args: MkParsedArgsEx) : MkPreprocessedCommand(args) {
      /**
       * Each override narrows the return type, so callers keep the specific kind after copy
       * without casting.
       */
      override fun copy(transformArgs: (MkParsedArgsEx) -> MkParsedArgsEx): MkPreprocessedRegularCommand {
        return MkPreprocessedRegularCommand(transformArgs(args))
      }
    }

    /**
     * Open, so an is-check against this class also matches compilation, assembly compilation and
     * link commands.
     */
    open class MkPreprocessedCompilationOrLinkCommand(args: MkParsedArgsEx) : MkPreprocessedCommand(args) {
      override fun copy(transformArgs: (MkParsedArgsEx) -> MkParsedArgsEx): MkPreprocessedCompilationOrLinkCommand {
        return MkPreprocessedCompilationOrLinkCommand(transformArgs(args))
      }
    }

    open class MkPreprocessedCompilationCommand(args: MkParsedArgsEx) : MkPreprocessedCompilationOrLinkCommand(args) {
      override fun copy(transformArgs: (MkParsedArgsEx) -> MkParsedArgsEx): MkPreprocessedCompilationCommand {
        return MkPreprocessedCompilationCommand(transformArgs(args))
      }
    }

    open class MkPreprocessedAsmCompilationCommand(args: MkParsedArgsEx) : MkPreprocessedCompilationCommand(args) {
      override fun copy(transformArgs: (MkParsedArgsEx) -> MkParsedArgsEx): MkPreprocessedAsmCompilationCommand {
        return MkPreprocessedAsmCompilationCommand(transformArgs(args))
      }
    }

    class MkPreprocessedLinkCommand(args: MkParsedArgsEx) : MkPreprocessedCompilationOrLinkCommand(args) {
      override fun copy(transformArgs: (MkParsedArgsEx) -> MkParsedArgsEx): MkPreprocessedLinkCommand {
        return MkPreprocessedLinkCommand(transformArgs(args))
      }
    }
  }
}
