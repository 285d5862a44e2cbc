/*
 * Splits a MinGW make shell script into one raw command per logical line, using
 * backslash-continued line reading. The result is lazy.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.shellScriptParsers

import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkShellScriptParser
import com.jetbrains.cidr.cpp.makefile.io.lineSequence
import com.jetbrains.cidr.cpp.makefile.io.readBackslashContinuedLine
import com.jetbrains.cidr.cpp.makefile.util.command.MkRawCommand

import java.io.BufferedReader

import org.intellij.lang.annotations.Language

internal object MkMinGwMakeOutputParser : MkShellScriptParser {

  /**
   * For MinGW make the shell script is just a sequence of lines
   */
  override fun parseShellScript(
    @Language("bat") shellScript: CharSequence,
    onBadCharacter: (CharSequence, Int) -> Unit
  ): Sequence<MkRawCommand> = sequence {
    // Inside the sequence builder the reader is only opened once iteration starts, and `use`
    // closes it after the last line has been yielded.
    shellScript.toString().reader().buffered().use { reader ->
      val commandLines = reader.lineSequence(BufferedReader::readBackslashContinuedLine)
      // Each logical line, including any lines joined by a backslash continuation, becomes exactly
      // one MkRawCommand.
      yieldAll(commandLines.map(::MkRawCommand))
    }
  }
}
