/*
 * Decides whether a command line starts a known compiler. The first argument is turned into a path
 * through the tool environment and passed to the receiver's compilerResolver. A raw command is
 * parsed into arguments first.
 */
@file:JvmName("MkCompilerResolutionCapables")

package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.jetbrains.cidr.cpp.io.asPathFactory
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.MkRawCommand
import com.jetbrains.cidr.cpp.makefile.util.command.unbox
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind
import java.nio.file.InvalidPathException

fun MkCompilerResolutionCapable.isCompilerInvocation(command: MkRawCommand, environment: CidrToolEnvironment): Boolean {
  return isCompilerInvocation(command.toParsedArgs(), environment)
}

fun MkCompilerResolutionCapable.isCompilerInvocation(args: List<MkParsedArg>, environment: CidrToolEnvironment): Boolean {
  val pathFactory = environment.asPathFactory()
  // An executable string that is not a valid path makes the result false instead of letting the
  // exception escape.
  val path = try {
    pathFactory.getPath(args[0].unbox())
  }
  catch (ipe: InvalidPathException) {
    val errorMessage = ipe.message ?: ipe.toString()
    null
  } ?: return false
  // A bare executable with no further arguments is never counted as an invocation, even when it
  // resolves to a known compiler.
  return args.size > 1 && compilerResolver(path, environment) != UnknownCompilerKind
}
