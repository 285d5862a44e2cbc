package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import java.util.concurrent.atomic.AtomicReference

internal class MkProjectModelLexerParseServiceMessageClosure4(
  private val message: AtomicReference<String?>,
) : (String) -> Unit {
  override fun invoke(groupValue: String) {
    message.set(groupValue)
  }
}
