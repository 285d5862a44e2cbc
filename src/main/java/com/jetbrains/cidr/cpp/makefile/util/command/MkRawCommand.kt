package com.jetbrains.cidr.cpp.makefile.util.command

import org.intellij.lang.annotations.Language

/**
 * One command of a shell script, not yet split into arguments, with the shell tokens that precede and end it.
 */
data class MkRawCommand(
  @Language("sh") val value: String,
  val startTerminator: MkCommandTerminatorType = MkCommandTerminatorType.OTHER,
  val endTerminator: MkCommandTerminatorType = MkCommandTerminatorType.OTHER,
)
