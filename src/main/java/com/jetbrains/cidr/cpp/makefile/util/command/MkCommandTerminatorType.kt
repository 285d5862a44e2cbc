/*
 * Kinds of terminator bounding a command: double pipe, subshell start or end, or other.
 */
package com.jetbrains.cidr.cpp.makefile.util.command

enum class MkCommandTerminatorType {
  DOUBLE_PIPE,
  SUBSHELL_START,
  SUBSHELL_END,
  OTHER
}
