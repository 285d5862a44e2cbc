package com.jetbrains.cidr.cpp.makefile.project.resolver.constructor

import com.jetbrains.cidr.lang.toolchains.CidrCommandLineOption

internal object MakefileProjectConstructorPImplToCppCommandsInputsClosure2 : (CidrCommandLineOption) -> List<String> {
  override fun invoke(option: CidrCommandLineOption): List<String> =
    option.values
}
