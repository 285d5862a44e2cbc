/*
 * Accumulates POSIX shell tokens into one command line. The text is joined with single spaces, and
 * the start and end terminators are attached by build. Adjacent tokens are glued into one word
 * unless appendWhitespace was called between them.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.shellScriptParsers

import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.EMPTY_LITERALS
import com.jetbrains.cidr.cpp.makefile.util.command.MkCommandTerminatorType
import com.jetbrains.cidr.cpp.makefile.util.command.MkRawCommand

/**
 * An accumulator of command line tokens.
 * This class builds [MkRawCommand]s.
 */
internal class MkPosixCommandLineBuilder(private var startTerminator: MkCommandTerminatorType = MkCommandTerminatorType.OTHER) {

  /**
   * Words collected so far.
   */
  private val commandLine = mutableListOf<String>()

  /**
   * Either equals commandLine.size, or is one more than it when whitespace is pending so the next
   * token starts a new word. ensureValid enforces this.
   */
  internal var size: Int = commandLine.size
    private set

  /**
   * For example, appending "a", then whitespace, then "b" and "c" gives ["a", "bc"], which builds
   * to "a bc".
   */
  fun appendToken(token: CharSequence) {
    ensureValid()
    when {
      // The first token always starts a word and consumes any pending whitespace.
      commandLine.isEmpty() -> {
        commandLine.add(token.toString())
        size = commandLine.size
      }
      size > commandLine.size -> {
        commandLine.add(token.toString())
      }
      else -> {
        val head = commandLine.last()
        commandLine[commandLine.lastIndex] = when {
          // An empty literal carries no text, so it is dropped when it meets real text.
          head in EMPTY_LITERALS -> token.toString()
          token in EMPTY_LITERALS -> head
          else -> head + token
        }
      }
    }
  }

  @Throws(NoSuchElementException::class)
  fun removeLastToken(token: CharSequence) {
    ensureValid()
    if (isEmpty()) {
      throw NoSuchElementException("Unable to remove \"$token\": the command line is empty")
    }
    val last = commandLine.last()
    if (!last.endsWith(token)) {
      throw NoSuchElementException("Unable to remove \"$token\" from the command line: \"$this\"")
    }
    // For example, with the last word "foo.o", removing ".o" leaves "foo", while removing "foo.o"
    // drops the whole word.
    if (last == token) {
      commandLine.removeAt(commandLine.lastIndex)
    } else {
      commandLine[commandLine.lastIndex] = last.substring(0, last.length - token.length)
    }
  }

  @Throws(NoSuchElementException::class)
  fun removeLastToken() {
    ensureValid()
    if (isEmpty()) {
      throw NoSuchElementException("Unable to remove the last token: the command line is empty")
    }
    commandLine.removeAt(commandLine.lastIndex)
  }

  operator fun plusAssign(token: CharSequence) = appendToken(token)

  @Throws(NoSuchElementException::class)
  operator fun minusAssign(token: CharSequence) = removeLastToken(token)

  fun appendWhitespace() {
    ensureValid()
    // Repeated whitespace counts as one separator.
    if (size == commandLine.size) {
      size++
    }
  }

  fun build(endTerminator: MkCommandTerminatorType = MkCommandTerminatorType.OTHER): MkRawCommand {
    ensureValid()
    return MkRawCommand(
      commandLine.joinToString(" "),
      startTerminator,
      endTerminator
    )
  }

  /**
   * A null startTerminator keeps the previous one.
   */
  fun reset(startTerminator: MkCommandTerminatorType?) {
    ensureValid()
    commandLine.clear()
    size = commandLine.size
    if (startTerminator != null) {
      this.startTerminator = startTerminator
    }
  }

  fun isEmpty(): Boolean = commandLine.isEmpty()

  /**
   * Renders the words with an OTHER end terminator.
   */
  override fun toString(): String = build().value

  private fun ensureValid() {
    val innerSize = commandLine.size
    val outerSize = size
    // A size gap of zero or one is valid; any other gap throws IllegalStateException.
    if (outerSize != innerSize && outerSize - innerSize != 1) {
      error(
        "Outer size: $outerSize; inner size: $innerSize; command line: $commandLine"
      )
    }
  }
}
