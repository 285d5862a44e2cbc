package com.jetbrains.cidr.cpp.makefile.util.command

/**
 * The arguments of a command together with the shell tokens that precede and end it.
 */
class MkParsedArgsEx(
  args: List<MkParsedArg>,
  val startTerminator: MkCommandTerminatorType,
  val endTerminator: MkCommandTerminatorType,
) : List<MkParsedArg> by args.toList() {

  // Equal to a plain list of the same arguments; two of these must also agree on their terminators.
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is List<*> || other.size != size || !other.indices.all { other[it] == this[it] }) return false
    return other !is MkParsedArgsEx || (startTerminator == other.startTerminator && endTerminator == other.endTerminator)
  }

  override fun hashCode(): Int = fold(1) { hash, arg -> 31 * hash + arg.hashCode() }

  override fun toString(): String = "MkParsedArgsEx(${joinToString(" ")}, start=$startTerminator, end=$endTerminator)"
}
