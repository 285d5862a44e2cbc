package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

internal object MkMakeOutputParsingAnalyzerSingleThreadScopeClosure2 : (String) -> Unit {
  override fun invoke(message: String) {
    MkMakeOutputParsingAnalyzer.LOG.error(message, null as Throwable?)
  }
}
