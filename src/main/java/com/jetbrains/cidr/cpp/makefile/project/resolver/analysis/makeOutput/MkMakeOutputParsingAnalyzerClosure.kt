package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerResolver
import java.nio.file.Path

internal class MkMakeOutputParsingAnalyzerClosure(private val companion: OCCompilerResolver.Companion) : (Path, CidrToolEnvironment) -> OCCompilerKind {
  override fun invoke(path: Path, toolEnvironment: CidrToolEnvironment): OCCompilerKind = companion.resolve(path, toolEnvironment)
}
