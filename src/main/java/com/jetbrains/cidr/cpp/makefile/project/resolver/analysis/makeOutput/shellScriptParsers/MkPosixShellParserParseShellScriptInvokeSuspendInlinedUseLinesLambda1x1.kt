package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.shellScriptParsers

import com.intellij.sh.lexer.ShLexer
import com.jetbrains.cidr.cpp.makefile.util.command.MkRawCommand
import kotlin.sequences.SequenceScope

internal class MkPosixShellParserParseShellScriptInvokeSuspendInlinedUseLinesLambda1x1(
  private val lexer: ShLexer,
  private val closure: MkPosixShellParserParseShellScriptClosure,
  private val sequenceScope: SequenceScope<MkRawCommand>
) : suspend SequenceScope<MkRawCommand>.() -> Unit {
  override suspend fun invoke(scope: SequenceScope<MkRawCommand>) {
    with(MkPosixShellParser) {
      scope.processSingleOutputLine(lexer, closure.onBadCharacter)
    }
  }
}
