package com.jetbrains.cidr.cpp.makefile.io

import com.jetbrains.cidr.cpp.io.CPPPathFactory
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg

import java.nio.file.Path

/**
 * A helper interface which logically separates the nasty path mappings.
 */
@JvmDefaultWithCompatibility
interface MkPathMapper {
  /**
   * Parses environment path strings into Path objects.
   */
  val pathFactory: CPPPathFactory

  /**
   * Whether the argument is absolute by the environment's rules, not the host's.
   */
  val MkParsedArg.isAbsolute: Boolean

  /**
   * Resolve a possibly absolute or relative path string [other] given this path as its parent.
   */
  fun MkParsedArg.resolve(other: MkParsedArg): MkParsedArg

  /**
   * A mapping of a path in environment terms to a local path.
   * This path should follow the target/environment's filesystem rules.
   * @return an absolute local, native path or a null if this path does not represent a valid path
   * or if the current configured toolchain environment does not allow such mapping.
   */
  fun MkParsedArg.toLocalPath(onError: (String) -> Unit = {}): Path?

  fun MkParsedArg.toNativeForm(): MkParsedArg = this

  /**
   * The reverse of toLocalPath: a local path rendered in the environment's form.
   */
  fun Path.toEnvPath(): MkParsedArg
}
