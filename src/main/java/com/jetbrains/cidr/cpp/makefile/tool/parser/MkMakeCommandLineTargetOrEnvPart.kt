/*
 * Non-switch part whose text rebuildCommandLine copies through unchanged, every element in order.
 */
package com.jetbrains.cidr.cpp.makefile.tool.parser

data class MkMakeCommandLineTargetOrEnvPart(override val text: List<String>) : MkMakeCommandLinePart() {
  constructor(text: String) : this(listOf(text))
}
