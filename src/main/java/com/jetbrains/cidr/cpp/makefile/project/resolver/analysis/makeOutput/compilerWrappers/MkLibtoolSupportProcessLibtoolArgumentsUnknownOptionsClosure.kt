package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.compilerWrappers

import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg

internal object MkLibtoolSupportProcessLibtoolArgumentsUnknownOptionsClosure : (MkParsedArg) -> Boolean {
  override fun invoke(arg: MkParsedArg): Boolean = arg.value.isKnownLibtoolOption()
}
