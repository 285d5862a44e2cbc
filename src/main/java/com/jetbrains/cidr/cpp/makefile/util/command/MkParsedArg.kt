package com.jetbrains.cidr.cpp.makefile.util.command

import org.intellij.lang.annotations.Language

@JvmInline value class MkParsedArg(
  @Language("sh") internal val value: String,
) {
  @Language("sh")
  override fun toString(): String = value

  internal operator fun plus(other: String): MkParsedArg = MkParsedArg(value + other)

  internal operator fun plus(other: MkParsedArg): MkParsedArg = MkParsedArg(value + other.value)

  /** The extension of the last path segment (without the dot), or null when it has none. */
  val fileExtension: String?
    get() {
      // Both separator kinds are stripped, so C:\src\a.cpp and src/a.cpp both leave the name
      // a.cpp.
      val name = value.substringAfterLast('/').substringAfterLast('\\')
      val dot = name.lastIndexOf('.')
      // A leading dot (.profile) or trailing dot (a.) gives null; a.tar.gz gives gz.
      return if (dot <= 0 || dot == name.length - 1) null else name.substring(dot + 1)
    }

  val isAssemblyFile: Boolean
    get() = fileExtension in ASSEMBLY_EXTENSIONS

  /** A C, C++, Objective-C or CUDA source file that gets its own resolve configuration. */
  val isKnownFileType: Boolean
    get() = fileExtension in SOURCE_EXTENSIONS
}

fun String.asMkParsedArg(): MkParsedArg = MkParsedArg(this)

// `unbox` can't be a member of a value class (the name is reserved)
@Language("sh")
fun MkParsedArg.unbox(): String = value

private val ASSEMBLY_EXTENSIONS = setOf("s", "S", "sx", "asm")

/**
 * Matching is case-sensitive: C and CC are listed explicitly, but Cpp is not.
 */
private val SOURCE_EXTENSIONS = setOf("c", "i", "cc", "cp", "cpp", "cxx", "c++", "C", "CC", "CPP", "ii", "m", "mm", "M", "mi", "mii", "cu")


@Suppress("ConstPropertyName")
private const val WINDOWS_DIR_CHAR_CLASS = """[\\/]"""

/**
 * Drive letter and separator, then segments each optionally followed by one separator. Possessive
 * quantifiers forbid backtracking.
 */
private val ABSOLUTE_LOCAL_PATH_REGEX =
  Regex("""^[A-Za-z]:$WINDOWS_DIR_CHAR_CLASS(?:[^\\/\n]++$WINDOWS_DIR_CHAR_CLASS?+)*+${'$'}""")

private val UNC_PATH_REGEX =
  Regex("""^(?:\\{2}|/{2})(?:[^\\/\n]++$WINDOWS_DIR_CHAR_CLASS?+)*+${'$'}""")

internal fun MkParsedArg.isWindowsPath(): Boolean =
  ABSOLUTE_LOCAL_PATH_REGEX.matches(value)
  || UNC_PATH_REGEX.matches(value)
