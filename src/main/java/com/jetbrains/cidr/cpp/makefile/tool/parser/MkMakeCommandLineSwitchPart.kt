/*
 * Sealed base for short and long switches, adding a kind and an optional value to the raw text and
 * basing equality on all three.
 */
package com.jetbrains.cidr.cpp.makefile.tool.parser

sealed class MkMakeCommandLineSwitchPart(override val text: List<String>) : MkMakeCommandLinePart() {
  enum class Kind {
    UNKNOWN,
    VERSION,
    INPUT_FILE,
    INPUT_DIRECTORY,
    INCLUDE_DIRECTORY,
    JOBS,
    JUST_PRINT,
    KEEP_GOING,
    PRINT_DIRECTORY,
    ALWAYS_MAKE,
    DEBUG_LEVEL,
    SILENT,
    PRINT_DATA_BASE,
    QUESTION,
    NO_BUILTIN_RULES,
    NO_BUILTIN_VARIABLES,
    OUTPUT_SYNC;
  }

  abstract val kind: Kind

  abstract val value: String?

  override fun toString(): String {
    return "${this::class.simpleName}(text=$text, kind=$kind, value=$value)"
  }

  /**
   * Requiring the same concrete class means a short and a long switch with identical text, kind
   * and value are unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || this::class != other::class) return false

    other as MkMakeCommandLineSwitchPart

    if (text != other.text) return false
    if (kind != other.kind) return false
    if (value != other.value) return false

    return true
  }

  /**
   * Combines the same three fields that equals compares, with a null value counted as 0, so equal
   * switches hash alike.
   */
  override fun hashCode(): Int {
    var result = text.hashCode()
    result = 31 * result + kind.hashCode()
    result = 31 * result + (value?.hashCode() ?: 0)
    return result
  }
}
