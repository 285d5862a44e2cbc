package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api

import java.nio.file.Path

interface MkMakefileTargetProvider {
  /**
   * Parses the specified input to extract the makefile target trees.
   *
   * @param input Specifies the input source. For more information, see [MkMakeInput].
   * @param flags Holds the extraction configuration. For more information, see [MkTargetExtractionFlags].
   * @param errorHandler Handles the errors during the execution.
   * @return The result of the target extraction. For more information, see [MkTargetReadResult].
   */
  fun readTargets(
    input: MkMakeInput,
    flags: MkTargetExtractionFlags = MkTargetExtractionFlags.DEFAULT_FLAGS,
    errorHandler: MkTargetExtractionErrorHandler = MkTargetExtractionErrorHandler
  ): MkTargetReadResult
}

/**
 * Wraps a directory Path as MkMakeInput.MakefileDirectory, keeping the interface defaults for
 * flags and error handler.
 */
fun MkMakefileTargetProvider.readTargets(
  makefileDirectory: Path,
  flags: MkTargetExtractionFlags = MkTargetExtractionFlags.DEFAULT_FLAGS,
  errorHandler: MkTargetExtractionErrorHandler = MkTargetExtractionErrorHandler
) = readTargets(MkMakeInput.MakefileDirectory(makefileDirectory), flags, errorHandler)

/**
 * A String here is always taken as a makefile, never a directory; pass a Path to get the directory
 * form.
 */
fun MkMakefileTargetProvider.readTargets(
  makefile: String,
  flags: MkTargetExtractionFlags = MkTargetExtractionFlags.DEFAULT_FLAGS,
  errorHandler: MkTargetExtractionErrorHandler = MkTargetExtractionErrorHandler
) = readTargets(MkMakeInput.Makefile(makefile), flags, errorHandler)
