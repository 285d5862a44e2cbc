/*
 * Splits a POSIX shell script into a lazy sequence of raw commands using the IntelliJ shell lexer.
 * The script is read as backslash-continued lines, and each line is lexed and walked token by
 * token. Words and other tokens build up in a command builder, and each command delimiter emits
 * the built command with a terminator kind. Backquoted and `$( )` substitutions recurse into the
 * same routine, which yields the inner command before the outer command continues. After a
 * redirection, tokens are skipped up to the next delimiter, and bad characters are reported
 * through a callback.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.shellScriptParsers

import com.intellij.psi.tree.IElementType
import com.intellij.sh.ShTypes
import com.intellij.sh.ShTypes.*
import com.intellij.sh.lexer.ShLexer
import com.intellij.sh.lexer.ShTokenTypes.BAD_CHARACTER
import com.intellij.sh.lexer.ShTokenTypes.WHITESPACE
import com.jetbrains.cidr.cpp.makefile.io.readBackslashContinuedLine
import com.jetbrains.cidr.cpp.makefile.io.useLines
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.EMPTY_LITERALS
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkShellScriptParser
import com.jetbrains.cidr.cpp.makefile.util.command.MkCommandTerminatorType
import com.jetbrains.cidr.cpp.makefile.util.command.MkRawCommand
import java.io.BufferedReader
import java.io.StringReader
import org.intellij.lang.annotations.Language
import kotlin.sequences.SequenceScope
import kotlin.sequences.Sequence
import kotlin.sequences.sequence

object MkPosixShellParser : MkShellScriptParser {
  /**
   * Tokens that end the current command, including shell keywords, so the bodies of `if` and
   * `while` are split into separate commands.
   */
  private val COMMAND_DELIMITERS = setOf(AND_AND, OR_OR, SEMI, LINEFEED, PIPE, AMP, IF, THEN, ELSE, ELIF, FI, WHILE, DO, ESAC, CASE_END)

  /**
   * After any of these operators, the rest of the command up to a delimiter is dropped.
   */
  private val IO_REDIRECTION = setOf(LT, GT, REDIRECT_GREATER_AMP, HEREDOC_MARKER_TAG, SHIFT_RIGHT)

  /**
   * Loop-control words are left out of command arguments.
   */
  @Language("sh")
  private val IGNORED_WORDS = setOf("break", "continue")

  /**
   * Appended where a substitution starts a new argument; it is the first entry of EMPTY_LITERALS.
   */
  @Language("sh")
  private val DROPPED_ARGUMENT_REPLACEMENT = EMPTY_LITERALS.first()

  override fun parseShellScript(
    @Language("sh") shellScript: CharSequence,
    onBadCharacter: (CharSequence, Int) -> Unit
  ): Sequence<MkRawCommand> = sequence {
    // Nothing is read until the sequence is iterated. One lexer is reused and restarted for each
    // logical line, so a trailing backslash joins lines before lexing.
    StringReader(shellScript.toString())
      .buffered()
      .useLines(BufferedReader::readBackslashContinuedLine) { commandLines ->
        val lexer = ShLexer()
        commandLines.forEach { commandLine ->
          lexer.start(commandLine)
          processSingleOutputLine(lexer, onBadCharacter)
        }
      }
  }

  /**
   * Parses commands from the lexer's current position until the end of input or until [terminatingTokenType].
   *
   * @param terminatingTokenType Delimiter to be matched when the command is a backquoted string, e.g.,
   * `a=`which javac`` or `b=$(which javap)`. In that case, before entering recursive call, [lexer.tokenType] is
   * expected to be either [OPEN_BACKQUOTE][ShTypes.OPEN_BACKQUOTE] or [LEFT_PAREN][ShTypes.LEFT_PAREN], and this function will
   * return when the matching closing type is encountered.
   */
  suspend fun SequenceScope<MkRawCommand>.processSingleOutputLine(
    lexer: ShLexer,
    onBadCharacter: (CharSequence, Int) -> Unit = { _, _ -> },
    terminatingTokenType: IElementType? = null
  ) {
    // Recursive calls for substitutions seed the builder with SUBSHELL_START, while top-level
    // calls use the default.
    val parsedCommandBuilder = if (terminatingTokenType == CLOSE_BACKQUOTE
                                   || terminatingTokenType == RIGHT_PAREN)
      MkPosixCommandLineBuilder(MkCommandTerminatorType.SUBSHELL_START)
    else
      MkPosixCommandLineBuilder()

    // Keys 0, -1 and -2 hold the current, previous and second-previous token types.
    val recentTokenTypes = sortedMapOf<Int, IElementType?>()
    var wasAssignmentInput = false
    var commandCouldBeForeignToolchain = false

    // Precondition: the lexer sits on the opening token, which must match the terminator. The
    // opening token is then consumed.
    if (terminatingTokenType != null) {
      val tokenType = lexer.tokenType

      if (tokenType == OPEN_BACKQUOTE) {
        require(terminatingTokenType == CLOSE_BACKQUOTE)
      }
      else if (tokenType == LEFT_PAREN) {
        require(terminatingTokenType == RIGHT_PAREN)
      }

      lexer.advance()
    }

    while (true) {
      // Shifts the history each turn, so for `x $(` the LEFT_PAREN step sees -2 as WHITESPACE and
      // -1 as DOLLAR.
      recentTokenTypes[0].let {
        recentTokenTypes[-2] = recentTokenTypes[-1]
        recentTokenTypes[-1] = it
      }

      // A null token type marks the end of the line and ends the loop.
      val tokenType = lexer.tokenType?.also {
        recentTokenTypes[0] = it
      } ?: break

      // The matching closing token is consumed here, so the outer call resumes after it.
      if (tokenType == terminatingTokenType) {
        lexer.advance()
        break
      }
      else if (commandCouldBeForeignToolchain && tokenType !in COMMAND_DELIMITERS && tokenType != LEFT_PAREN) {
        // After an I/O redirection, skip everything up to the next command delimiter
        lexer.advance()
        continue
      }
      else if (tokenType == WHITESPACE) {
        // For `CC=gcc make`, the whitespace after `gcc` discards the assignment `CC=gcc`, leaving
        // `make` as the command.
        if (wasAssignmentInput) {
          wasAssignmentInput = false
          parsedCommandBuilder.reset(null)
        } else {
          parsedCommandBuilder.appendWhitespace()
        }

        lexer.advance()
      }
      else if (tokenType in IO_REDIRECTION) {
        // In `2>err`, the INT before the operator is a descriptor number, so it is removed.
        if (recentTokenTypes[-1] == INT)
          parsedCommandBuilder.removeLastToken()

        commandCouldBeForeignToolchain = true
        lexer.advance()
      }
      else if (tokenType == BAD_CHARACTER) {
        onBadCharacter(lexer.tokenSequence, lexer.tokenStart)
        lexer.advance()
      }
      else if (tokenType == OPEN_BACKQUOTE) {
        // A substitution preceded by whitespace forms its own argument, so the replacement literal
        // is appended before the inner command is yielded.
        if (recentTokenTypes[-1] == WHITESPACE)
          parsedCommandBuilder += DROPPED_ARGUMENT_REPLACEMENT

        processSingleOutputLine(lexer, onBadCharacter, CLOSE_BACKQUOTE)
      }
      else if (tokenType == LEFT_PAREN) {
        if (recentTokenTypes[-1] == DOLLAR) {
          //Don't distinguish between subshell parentheses and subshell expansion
          parsedCommandBuilder -= "$"
        }

        if (recentTokenTypes[-2] == WHITESPACE && recentTokenTypes[-1] == DOLLAR) {
          // $() is an expression, thus partially replace it with EMPTY_LITERAL
          parsedCommandBuilder += DROPPED_ARGUMENT_REPLACEMENT
        }

        processSingleOutputLine(lexer, onBadCharacter, RIGHT_PAREN)
      }
      else if (tokenType in COMMAND_DELIMITERS) {
        wasAssignmentInput = false
        commandCouldBeForeignToolchain = false

        if (!parsedCommandBuilder.isEmpty()) {
          // The current token picks the terminator, so the first command of `a || b` gets
          // DOUBLE_PIPE.
          val terminator = if (recentTokenTypes[0] == OR_OR) MkCommandTerminatorType.DOUBLE_PIPE else MkCommandTerminatorType.OTHER
          yield(parsedCommandBuilder.build(terminator))
          parsedCommandBuilder.reset(terminator)
        }

        lexer.advance()
      }
      else if (tokenType == WORD) {
        // The whole token text is compared, so only bare `break` and `continue` are dropped.
        if (lexer.tokenText !in IGNORED_WORDS) {
          parsedCommandBuilder += lexer.tokenSequence
        }
        lexer.advance()
      }
      else if (tokenType == ASSIGN) {
        // A size of 1 means only the variable name precedes `=`, so this is a leading assignment.
        if (parsedCommandBuilder.size == 1) {
          wasAssignmentInput = true
        }
        parsedCommandBuilder += lexer.tokenSequence
        lexer.advance()
      }
      else {
        parsedCommandBuilder += lexer.tokenSequence
        lexer.advance()
      }
    }

    // The pending command is flushed at the end of input or at the closing token. For `$(which
    // javap)`, the inner call yields `which javap` with SUBSHELL_END.
    if (!parsedCommandBuilder.isEmpty()) {
      val terminator = when (terminatingTokenType) {
        CLOSE_BACKQUOTE, RIGHT_PAREN -> MkCommandTerminatorType.SUBSHELL_END
        else -> MkCommandTerminatorType.OTHER
      }
      yield(parsedCommandBuilder.build(terminator))
      parsedCommandBuilder.reset(terminator)
    }
  }
}
