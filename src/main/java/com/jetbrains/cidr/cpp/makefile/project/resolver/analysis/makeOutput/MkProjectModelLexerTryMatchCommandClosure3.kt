package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import kotlin.reflect.KProperty1

internal object MkProjectModelLexerTryMatchCommandClosure3 : KProperty1<MkParsedArg, String> by MkParsedArg::value
