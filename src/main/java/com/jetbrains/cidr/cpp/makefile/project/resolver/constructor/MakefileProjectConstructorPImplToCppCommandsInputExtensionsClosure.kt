package com.jetbrains.cidr.cpp.makefile.project.resolver.constructor

import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg

internal object MakefileProjectConstructorPImplToCppCommandsInputExtensionsClosure : (MkParsedArg) -> String? {
  override fun invoke(arg: MkParsedArg): String? = arg.fileExtension
}
