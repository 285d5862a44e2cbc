/*
 * Declares a make environment provider that can also read a makefile input. Results arrive through
 * callbacks rather than a return value, and each output callback receives the reader itself
 * alongside the text.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api

import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MkMakeEnvironmentProvider
import com.jetbrains.cidr.cpp.makefile.tool.MakeSwitchBuilder

interface MkMakefileContentReader : MkMakeEnvironmentProvider {
  /**
   * Executes a make command to read the content of the given input.
   */
  fun read(
    input: MkMakeInput,
    defaultMakeArgs: MakeSwitchBuilder,
    onStandardOutput: (reader: MkMakefileContentReader, output: String) -> Unit,
    onStandardError: (reader: MkMakefileContentReader, errorOutput: String) -> Unit,
    onExitCode: (exitCode: Int) -> Unit,
    errorHandler: MkErrorHandler
  )
}
