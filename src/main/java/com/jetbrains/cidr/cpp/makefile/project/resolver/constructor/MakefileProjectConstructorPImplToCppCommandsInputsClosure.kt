package com.jetbrains.cidr.cpp.makefile.project.resolver.constructor

import com.jetbrains.cidr.lang.toolchains.CidrCommandLineOption

internal object MakefileProjectConstructorPImplToCppCommandsInputsClosure : (CidrCommandLineOption) -> Boolean {
  override fun invoke(option: CidrCommandLineOption): Boolean =
    option.type == CidrCommandLineOption.Type.INPUT
}
