package com.jetbrains.cidr.cpp.makefile.project.resolver.constructor

import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg

internal object MakefileProjectConstructorPImplToCppCommandsInputsClosure3 : (String) -> MkParsedArg {
  override fun invoke(value: String): MkParsedArg = MkParsedArg(value)
}
