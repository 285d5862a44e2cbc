/*
 * Singleton whose text is "--"; rebuildCommandLine emits it as its own argument.
 */
package com.jetbrains.cidr.cpp.makefile.tool.parser

object MkMakeCommandLineDoubleDashPart : MkMakeCommandLinePart() {
  override val text = listOf("--")

  override fun toString(): String {
    return "MkCommandLineDoubleDashPart"
  }
}
