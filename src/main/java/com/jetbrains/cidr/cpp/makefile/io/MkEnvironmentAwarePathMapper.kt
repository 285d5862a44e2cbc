/*
 * Maps makefile argument paths between the configured toolchain environment and the local file
 * system by giving MkPathMapper default implementations driven by a CPPEnvironment. Whether a path
 * is absolute, and which separator joins paths, depend on the environment: Cygwin and WSL use '/',
 * others use the first supported separator. Conversion to and from local paths is delegated to the
 * environment. The companion wraps an environment in an anonymous mapper.
 */
package com.jetbrains.cidr.cpp.makefile.io

import com.jetbrains.cidr.cpp.io.CPPLocalPathFactory
import com.jetbrains.cidr.cpp.io.CPPPathFactory
import com.jetbrains.cidr.cpp.io.asPathFactory
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.asMkParsedArg
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.WSL
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

import java.nio.file.InvalidPathException
import java.nio.file.Path

@JvmDefaultWithCompatibility
interface MkEnvironmentAwarePathMapper : MkEnvironmentAware, MkPathMapper, MkWindowsPathConverter {
  override val pathFactory: CPPPathFactory
    get() = environment.asPathFactory()

  override val MkParsedArg.isAbsolute: Boolean
    get() {
      // Under Cygwin or WSL, only a leading '/' marks a path as absolute; no Path is built.
      if (environment.isCygwin || environment.toolSet is WSL) {
        return value.startsWith(envFileSeparator)
      }

      val path = try {
        pathFactory.getPath(value)
      }
      catch (ipe: InvalidPathException) {
        return false
      }
      return path.isEnvAbsolute
    }

  private val Path.isEnvAbsolute: Boolean
    get() =
      when {
        environment.isCygwin -> toString().startsWith(this.fileSystem.separator)
        // WSL paths are seen from the host as UNC paths under \\wsl$\
        environment.toolSet is WSL -> toString().startsWith("\\\\wsl$\\", ignoreCase = true)
        else -> isAbsolute
      }

  /**
   * Resolve a possibly absolute or relative path string [other] given this path as its parent.
   */
  override fun MkParsedArg.resolve(other: MkParsedArg): MkParsedArg {
    // An empty side yields the other side, and an absolute other replaces the parent. Otherwise
    // with '/', "src" and "main.c" give "src/main.c", while "src/" is joined by plain
    // concatenation.
    if (value.isEmpty()) return other
    if (other.value.isEmpty()) return this
    if (other.isAbsolute) return other
    return if (value.endsWith(envFileSeparator)) this + other
    else MkParsedArg(value + envFileSeparator + other.value)
  }

  override fun MkParsedArg.toLocalPath(onError: (String) -> Unit): Path? =
    environment.toLocalPath(this, onError)

  override fun MkParsedArg.toNativeForm(): MkParsedArg =
    when (environment.isMinGW) {
      true -> value.toNativeWindowsForm()
      false -> this
    }

  override fun Path.toEnvPath(): MkParsedArg = environment.toEnvPath(this)

  companion object {
    internal fun CPPEnvironment.asPathMapper(): MkPathMapper = object : MkEnvironmentAwarePathMapper {
      override val environment = this@asPathMapper
    }

    internal fun MkEnvironmentAware.asPathMapper(): MkPathMapper = environment.asPathMapper()

    private val MkEnvironmentAware.isCygwin: Boolean get() = environment.isCygwin

    private val MkEnvironmentAware.isWsl: Boolean get() = environment.toolSet is WSL

    private val MkEnvironmentAware.envFileSeparator: Char
      get() = when {
        isCygwin || isWsl -> '/'
        else -> environment.supportedFileSeparators.chars()[0]
      }

    private fun CidrToolEnvironment.toLocalPath(absoluteOrRelativeEnvPath: MkParsedArg,
                                                onError: (String) -> Unit = {}): Path? {
      val localPath = toLocalPath(absoluteOrRelativeEnvPath.value)
      return try {
        CPPLocalPathFactory.getPath(localPath)
      }
      catch (ipe: InvalidPathException) {
        // If the exception has no message, its toString is reported instead, and the caller gets
        // null.
        onError(ipe.message ?: ipe.toString())
        null
      }
    }

    private fun CidrToolEnvironment.toEnvPath(localPath: Path): MkParsedArg =
      toEnvPath(localPath.toString()).asMkParsedArg()
  }
}
