// Stand-in of CLion for running the Makefile plug-in outside it: the Shell plug-in's lexer and its extra token types.
package com.intellij.sh.lexer

import com.intellij.psi.tree.IElementType
import com.intellij.sh.ShTypes.*
import com.intellij.sh.lexer.ShTokenTypes.BAD_CHARACTER
import com.intellij.sh.lexer.ShTokenTypes.WHITESPACE

object ShTokenTypes {
  @JvmField val WHITESPACE = IElementType("WHITE_SPACE")
  @JvmField val BAD_CHARACTER = IElementType("BAD_CHARACTER")
}

/** Lexes one shell text: words, operators, keywords in command position, quotes, variables, redirections. */
class ShLexer {
  private var buf: CharSequence = ""
  var tokenType: IElementType? = null
    private set
  var tokenStart = 0
    private set
  var tokenEnd = 0
    private set
  val tokenSequence: CharSequence get() = buf.subSequence(tokenStart, tokenEnd)
  val tokenText: String get() = tokenSequence.toString()

  private var commandPosition = true
  private var inBackquote = false
  private var inString = false
  private var assignNext = false

  fun start(buffer: CharSequence) {
    buf = buffer
    tokenType = null
    tokenEnd = 0
    commandPosition = true
    inBackquote = false
    inString = false
    assignNext = false
    advance()
  }

  fun advance() {
    tokenStart = tokenEnd
    tokenType = when {
      tokenStart >= buf.length -> null
      inString -> lexString()
      else -> lexPlain(tokenType).also { if (it != WHITESPACE) commandPosition = it in COMMAND_STARTERS }
    }
  }

  private fun at(i: Int): Char = if (tokenStart + i < buf.length) buf[tokenStart + i] else '\u0000'

  private fun op(length: Int, type: IElementType): IElementType {
    tokenEnd = tokenStart + length
    return type
  }

  private fun lexString(): IElementType {
    if (buf[tokenStart] == '"') {
      inString = false
      return op(1, STRING_END)
    }
    var i = tokenStart
    while (i < buf.length && buf[i] != '"') i += if (buf[i] == '\\') 2 else 1
    tokenEnd = minOf(i, buf.length)
    return STRING_CONTENT
  }

  private fun lexPlain(previous: IElementType?): IElementType {
    if (assignNext) {
      assignNext = false
      return op(1, ASSIGN)
    }
    return when (val c = buf[tokenStart]) {
      ' ', '\t', '\r', '\u000c' -> {
        var i = tokenStart
        while (i < buf.length && buf[i] in " \t\r\u000c") i++
        op(i - tokenStart, WHITESPACE)
      }
      '\n' -> op(1, LINEFEED)
      '\\' -> if (at(1) == '\n') op(2, WHITESPACE) else word(previous !in GLUED)
      '&' -> if (at(1) == '&') op(2, AND_AND) else op(1, AMP)
      '|' -> if (at(1) == '|') op(2, OR_OR) else op(1, PIPE)
      ';' -> if (at(1) == ';') op(2, CASE_END) else op(1, SEMI)
      '(' -> op(1, LEFT_PAREN)
      ')' -> op(1, RIGHT_PAREN)
      '<' -> if (at(1) == '<') op(if (at(2) == '-') 3 else 2, HEREDOC_MARKER_TAG) else op(1, LT)
      '>' -> when (at(1)) {
        '>' -> op(2, SHIFT_RIGHT)
        '&' -> op(2, REDIRECT_GREATER_AMP)
        else -> op(1, GT)
      }
      '`' -> {
        inBackquote = !inBackquote
        op(1, if (inBackquote) OPEN_BACKQUOTE else CLOSE_BACKQUOTE)
      }
      '\'' -> {
        val close = buf.indexOf('\'', tokenStart + 1)
        tokenEnd = if (close < 0) buf.length else close + 1
        RAW_STRING
      }
      '"' -> {
        inString = true
        op(1, STRING_BEGIN)
      }
      '$' -> variable()
      else -> if (c < ' ' || c == '\u007f') op(1, BAD_CHARACTER) else word(previous !in GLUED)
    }
  }

  private fun variable(): IElementType {
    val n = at(1)
    tokenEnd = when {
      n == '{' -> buf.indexOf('}', tokenStart + 2).let { if (it < 0) return op(1, DOLLAR) else it + 1 }
      n == '_' || n.isLetter() -> {
        var i = tokenStart + 1
        while (i < buf.length && (buf[i] == '_' || buf[i].isLetterOrDigit())) i++
        i
      }
      n.isDigit() || n in "@*#?$!-" -> tokenStart + 2
      else -> return op(1, DOLLAR)
    }
    return VARIABLE
  }

  /** A word piece up to a separator, quote or `$`; backslash escapes stay inside (a line continuation is whitespace). `name=` at a word start splits off ASSIGN. */
  private fun word(wordStart: Boolean): IElementType {
    var i = tokenStart
    while (i < buf.length) {
      val ch = buf[i]
      if (ch == '\\') {
        if (i > tokenStart && i + 1 < buf.length && buf[i + 1] == '\n') break
        i = minOf(i + 2, buf.length)
        continue
      }
      if (ch <= ' ' || ch == '\u007f' || ch in "`'\"$" || ch in SEPARATORS) break
      if (ch == '=' && wordStart && NAME.matches(buf.subSequence(tokenStart, i))) {
        assignNext = true
        break
      }
      i++
    }
    tokenEnd = i
    val text = tokenText
    if (wordStart && text.all { it in '0'..'9' }) return INT
    val ended = i == buf.length || buf[i] <= ' ' || buf[i] in SEPARATORS
    if (commandPosition && ended) KEYWORDS[text]?.let { return it }
    return WORD
  }

  private companion object {
    const val SEPARATORS = ";&|<>()"
    val NAME = Regex("[A-Za-z_][A-Za-z0-9_]*")
    val KEYWORDS = mapOf(
      "if" to IF, "then" to THEN, "else" to ELSE, "elif" to ELIF, "fi" to FI, "while" to WHILE,
      "do" to DO, "done" to DONE, "case" to CASE, "esac" to ESAC,
    )
    val COMMAND_STARTERS = setOf(
      LINEFEED, AND_AND, OR_OR, SEMI, CASE_END, PIPE, AMP, LEFT_PAREN, OPEN_BACKQUOTE, IF, THEN, ELSE, ELIF, WHILE, DO,
    )
    val GLUED = setOf(WORD, INT, VARIABLE, DOLLAR, ASSIGN, RAW_STRING, STRING_END, STRING_CONTENT, CLOSE_BACKQUOTE, RIGHT_PAREN)
  }
}
