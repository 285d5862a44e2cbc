package com.jetbrains.cidr.cpp.makefile.project.resolver.constructor

import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import kotlin.reflect.KProperty1

internal object MakefileProjectConstructorPImplToCppCommandsClosure3x1 : KProperty1<MkParsedArg, String> by MkParsedArg::value
