/*
 * Singleton for a lone "-" that prefixes the short switches after it.
 */
package com.jetbrains.cidr.cpp.makefile.tool.parser

object MkMakeCommandLineDashPart : MkMakeCommandLinePart() {
  override val text = listOf("-")

  override fun toString(): String {
    return "MkCommandLineDashPart"
  }
}
