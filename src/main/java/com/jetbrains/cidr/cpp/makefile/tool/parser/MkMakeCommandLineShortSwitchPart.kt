/*
 * Short switch part with a kind and an optional value; rebuildCommandLine merges its first text
 * element with neighbouring short switches.
 */
package com.jetbrains.cidr.cpp.makefile.tool.parser

class MkMakeCommandLineShortSwitchPart(
  text: List<String>,
  override val kind: MkMakeCommandLineSwitchPart.Kind,
  override val value: String? = null
) : MkMakeCommandLineSwitchPart(text) {
  constructor(
    text: String,
    kind: MkMakeCommandLineSwitchPart.Kind,
    value: String? = null
  ) : this(listOf(text), kind, value)
}
