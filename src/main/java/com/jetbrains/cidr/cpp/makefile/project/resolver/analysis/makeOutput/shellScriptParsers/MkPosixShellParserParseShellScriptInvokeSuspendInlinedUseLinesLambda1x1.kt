package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.shellScriptParsers

import com.intellij.sh.lexer.ShLexer
import com.jetbrains.cidr.cpp.makefile.util.command.MkRawCommand
import kotlin.sequences.SequenceScope

internal class MkPosixShellParserParseShellScriptInvokeSuspendInlinedUseLinesLambda1x1(
  private val lexer: ShLexer,
  private val closure: MkPosixShellParserParseShellScriptClosure,
  private val sequenceScope: SequenceScope<MkRawCommand>
) {
  internal val body: suspend SequenceScope<MkRawCommand>.() -> Unit = {
    with(MkPosixShellParser) {
      processSingleOutputLine(lexer, closure.onBadCharacter)
    }
  }
}
