package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import java.util.concurrent.atomic.AtomicReference

internal class MkProjectModelLexerParseDirectoryChangeClosure3(
  private val directory: AtomicReference<String?>,
) : (String) -> Unit {
  override fun invoke(groupValue: String) {
    directory.set(groupValue)
  }
}
