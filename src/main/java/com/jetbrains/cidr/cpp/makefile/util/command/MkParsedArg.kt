package com.jetbrains.cidr.cpp.makefile.util.command

import org.intellij.lang.annotations.Language

@JvmInline internal value class MkParsedArg private constructor(
  internal val value: @Language("sh") String,
) {
  override fun toString(): @Language("sh") String = value

  internal operator fun plus(other: String): MkParsedArg = MkParsedArg(value + other)
}


@Suppress("ConstPropertyName")
private const val WINDOWS_DIR_CHAR_CLASS = """[\\/]"""

private val ABSOLUTE_LOCAL_PATH_REGEX =
  Regex("""^[A-Za-z]:$WINDOWS_DIR_CHAR_CLASS(?:[^\\/\n]++$WINDOWS_DIR_CHAR_CLASS?+)*+${'$'}""")

private val UNC_PATH_REGEX =
  Regex("""^(?:\\{2}|/{2})(?:[^\\/\n]++$WINDOWS_DIR_CHAR_CLASS?+)*+${'$'}""")

internal fun MkParsedArg.isWindowsPath(): Boolean =
  ABSOLUTE_LOCAL_PATH_REGEX.matches(value)
  || UNC_PATH_REGEX.matches(value)
