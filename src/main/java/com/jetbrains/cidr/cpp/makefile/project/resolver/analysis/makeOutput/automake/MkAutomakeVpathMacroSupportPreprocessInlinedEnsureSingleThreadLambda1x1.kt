package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.automake

import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg

import java.nio.file.Path

import org.jetbrains.annotations.Nls

internal class MkAutomakeVpathMacroSupportPreprocessInlinedEnsureSingleThreadLambda1x1(
  private val errors: MutableList<@Nls String>,
  private val relativeSourceFile: MkParsedArg?,
  private val localCurrentDirectory: Path,
) : (/* message: */ @Nls String) -> Unit {

  override fun invoke(message: @Nls String) {
    errors +=
        MakefileBundle.message(
            "environment.to.local.conversion.failure",
            relativeSourceFile,
            localCurrentDirectory,
            message,
        )
  }
}
