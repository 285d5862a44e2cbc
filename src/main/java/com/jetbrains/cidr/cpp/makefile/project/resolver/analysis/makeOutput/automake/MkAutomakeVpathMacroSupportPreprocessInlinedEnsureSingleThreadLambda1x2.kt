package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.automake

import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArgsEx
import com.jetbrains.cidr.cpp.makefile.util.command.transformLast

internal class MkAutomakeVpathMacroSupportPreprocessInlinedEnsureSingleThreadLambda1x2(private val sourceDirectory0: MkParsedArg) :
    (/* args: */ MkParsedArgsEx) -> MkParsedArgsEx {

  // Prepends the source directory to the last argument
  override fun invoke(args: MkParsedArgsEx) =
      args.transformLast { arg -> sourceDirectory0 + arg }
}
