package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.shellScriptParsers

import com.intellij.sh.lexer.ShLexer
import com.jetbrains.cidr.cpp.makefile.io.readBackslashContinuedLine
import com.jetbrains.cidr.cpp.makefile.io.useLines
import com.jetbrains.cidr.cpp.makefile.util.command.MkRawCommand
import java.io.BufferedReader
import java.io.StringReader

/**
 * @param onBadCharacter
 * A callback running on a sequence of characters that were not tokenized
 * @param shellScript
 * A full shell script block from a Makefile rule
 */
internal class MkPosixShellParserParseShellScriptClosure(
    val shellScript: CharSequence,
    val onBadCharacter: (CharSequence, Int) -> Unit
) {

    // The restricted sequence scope can only be yielded to from a lambda that has it as receiver
    internal val yieldCommands: suspend SequenceScope<MkRawCommand>.() -> Unit = {
        StringReader(shellScript.toString())
            .buffered()
            .useLines(BufferedReader::readBackslashContinuedLine) { commandLines ->
                val lexer = ShLexer()
                commandLines.forEach { commandLine ->
                    lexer.start(commandLine)
                    yieldAll(
                        sequence(
                            MkPosixShellParserParseShellScriptInvokeSuspendInlinedUseLinesLambda1x1(
                                lexer,
                                this@MkPosixShellParserParseShellScriptClosure,
                                this
                            ).body
                        )
                    )
                }
            }
    }
}
