package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.jetbrains.cidr.cpp.makefile.util.command.MkCommandLineParser
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.nio.file.Path

/**
 * A command line parser that can tell which compiler, if any, an executable is.
 */
interface MkCompilerResolutionCapable : MkCommandLineParser {
  val compilerResolver: (Path, CidrToolEnvironment) -> OCCompilerKind?
}
