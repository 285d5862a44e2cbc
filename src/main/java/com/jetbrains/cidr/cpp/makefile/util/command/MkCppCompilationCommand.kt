/*
 * Builds a CPPCompilationCommand for one file and directory from parsed Make arguments, keeping
 * both their values and the raw command text.
 */
@file:JvmName("MkCppCompilationCommand")

package com.jetbrains.cidr.cpp.makefile.util.command

import com.jetbrains.cidr.cpp.project.command.CPPCompilationCommand

internal fun MkCppCompilationCommand(directory: String,
                                     file: String,
                                     arguments: List<MkParsedArg>): CPPCompilationCommand {
  // Only each argument's value goes into the parsed list, in the original order.
  val parsedArgs = arguments.map(MkParsedArg::value)
  val rawCommand = arguments.rawCommand

  return CPPCompilationCommand(directory, file, null, parsedArgs, rawCommand)
}
