/*
 * Turns a CPPEnvironment into a make environment provider whose cc and cxx come from the
 * toolchain's custom C and C++ compiler paths. The companion extensions wrap an environment, or
 * anything MkEnvironmentAware, in an anonymous implementation that only supplies the environment.
 * For Cygwin environments the stored path is parsed as a local path and mapped into the
 * environment with toEnvPath. For other environments it is used as is.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis

import com.jetbrains.cidr.cpp.io.CPPLocalPathFactory
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAware
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwarePathMapper
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import java.nio.file.InvalidPathException

interface MkEnvironmentAwareMakeEnvironmentProvider : MkMakeEnvironmentProvider, MkEnvironmentAwarePathMapper {
  companion object {
    fun CPPEnvironment.asMakeEnvironmentProvider(): MkMakeEnvironmentProvider {
      return object : MkEnvironmentAwareMakeEnvironmentProvider {
        override val environment: CPPEnvironment = this@asMakeEnvironmentProvider
      }
    }

    /**
     * Delegates to the CPPEnvironment overload, so both give the same kind of provider.
     */
    fun MkEnvironmentAware.asMakeEnvironmentProvider(): MkMakeEnvironmentProvider {
      return environment.asMakeEnvironmentProvider()
    }

    // Cygwin toolchains keep their compiler paths as local paths that must be mapped into the environment
    private fun CPPEnvironment.isToolchainHoldingLocalPaths(): Boolean = isCygwin
  }

  override val cc: MkParsedArg?
    get() = compilerEnvPath(CPPToolchains.Toolchain::getCustomCCompilerPath)

  override val cxx: MkParsedArg?
    get() = compilerEnvPath(CPPToolchains.Toolchain::getCustomCXXCompilerPath)

  /**
   * Returns null when the toolchain has no custom path. On Cygwin it also returns null when the
   * path cannot be parsed locally, because the InvalidPathException is swallowed.
   */
  private fun compilerEnvPath(select: (CPPToolchains.Toolchain) -> String?): MkParsedArg? {
    val toolchain = environment.toolchain
    var localOrEnvPath: String? = select(toolchain)
    return if (environment.isToolchainHoldingLocalPaths()) {
      if (localOrEnvPath != null) {
        val path = try {
          CPPLocalPathFactory.getPath(localOrEnvPath)
        }
        catch (ipe: InvalidPathException) {
          null
        }
        path?.toEnvPath()
      }
      else {
        null
      }
    }
    else {
      localOrEnvPath?.let(::MkParsedArg)
    }
  }
}
