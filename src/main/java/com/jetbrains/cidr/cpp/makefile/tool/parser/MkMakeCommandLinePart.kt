/*
 * Sealed base of every command-line part; text holds its raw argument strings.
 */
package com.jetbrains.cidr.cpp.makefile.tool.parser

sealed class MkMakeCommandLinePart {
  abstract val text: List<String>
}
