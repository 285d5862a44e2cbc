package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

internal object MkProjectModelLexerWithGroupValueIfMatchesClosure : (String) -> Unit {
  override fun invoke(value: String) {
    // Do nothing.
  }
}
