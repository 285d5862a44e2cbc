package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import java.util.concurrent.atomic.AtomicReference

internal class MkProjectModelLexerParseServiceMessageFatalErrorClosure(
  private val target: AtomicReference<String?>,
) : (String) -> Unit {
  override fun invoke(groupValue: String) {
    target.set(groupValue)
  }
}
