/*
 * Joins parsed arguments into a space-separated command line, and rewrites only the final argument
 * of an argument list while keeping its start and end terminators.
 */
@file:JvmName("MkParsedArgs")

package com.jetbrains.cidr.cpp.makefile.util.command

import org.intellij.lang.annotations.Language

internal val List<MkParsedArg>.rawCommand: String
  get() =
    asSequence()
      .map(MkParsedArg::value)
      .joinToString(" ")

internal fun MkParsedArgsEx.transformLast(
  transform: (MkParsedArg) -> MkParsedArg,
): MkParsedArgsEx =
  if (isEmpty()) {
    // Empty input is returned unchanged, and transform is never called.
    this
  } else {
    MkParsedArgsEx(
      mapIndexed { idx, arg -> if (idx == size - 1) transform(arg) else arg },
      startTerminator,
      endTerminator,
    )
  }
