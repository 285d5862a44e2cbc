/*
 * Adapts an OCCompilerResolver into the plain function shape used for compiler resolution, mapping
 * an executable it cannot resolve to UnknownCompilerKind instead of null.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerResolver
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind
import java.nio.file.Path

val OCCompilerResolver.asMkCompilerResolver: (Path, CidrToolEnvironment) -> OCCompilerKind
  get() {
    // A new lambda is built on every property read. It never returns null, so callers test for
    // UnknownCompilerKind.
    return { compilerExecutable: Path, environment: CidrToolEnvironment ->
      resolveOrNull(compilerExecutable, environment) ?: UnknownCompilerKind
    }
  }
