package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.automake

internal object MkAutomakeVpathMacroSupportSingleThreadScopeClosure2 : (String) -> Unit {
  override fun invoke(message: String) {
    MkAutomakeVpathMacroSupport.LOGGER.error(message, null as Throwable?)
  }
}
