// Stand-in of CLion for running the Makefile plug-in outside it: the environment tools run in (this machine's paths).
package com.jetbrains.cidr.lang.toolchains

import java.io.File

abstract class CidrToolEnvironment {
  open val supportedFileSeparators: FileSeparators get() = FileSeparators(File.separator)

  open fun toLocalPath(envPath: String): String = envPath

  open fun toEnvPath(localPath: String): String = localPath

  /** The executable [name] (a bare name is looked up on PATH); null when there is none. */
  open fun findExecutable(name: String): File? {
    if (name.contains('/') || name.contains(File.separatorChar)) return File(name).takeIf { it.isFile && it.canExecute() }
    return (System.getenv("PATH") ?: "").split(File.pathSeparator).asSequence()
      .filter { it.isNotEmpty() }
      .map { File(it, name) }
      .firstOrNull { it.isFile && it.canExecute() }
  }
}

/** The file separators of an environment, the preferred one first. */
class FileSeparators(private val separators: String) : Iterable<Char> {
  fun chars(): CharArray = separators.toCharArray()
  override fun iterator(): Iterator<Char> = separators.iterator()
}
