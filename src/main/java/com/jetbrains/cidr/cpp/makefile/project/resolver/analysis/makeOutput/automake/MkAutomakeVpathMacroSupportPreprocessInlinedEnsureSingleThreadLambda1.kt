package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.automake

import com.jetbrains.cidr.cpp.makefile.io.isRegularFile
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult.MkCommandLinePreprocessorWarning
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import kotlin.sequences.SequenceScope

internal class MkAutomakeVpathMacroSupportPreprocessInlinedEnsureSingleThreadLambda1(
  private val support: MkAutomakeVpathMacroSupport,
  private val input: MkCommandLinePreprocessorResult,
  private val directoryStack: List<MkParsedArg>,
) {

  // Restricted suspending calls need the sequence scope as the receiver
  internal suspend fun SequenceScope<MkCommandLinePreprocessorResult>.invoke() {
    if (input !is MkCommandLinePreprocessorResult.MkPreprocessedCommand) {
      with(support) { yieldAndResetState(input) }
      return
    }
    val args = input.args
    if (with(MkAutomakeVpathMacroSupport) { args.isVpathMacroTestMinusF() }) {
      support.relativeSourceFile = with(MkAutomakeVpathMacroSupport) { args.relativeSourceFile }
      return
    }
    if (with(MkAutomakeVpathMacroSupport) { args.isVpathMacroEchoPath() }) {
      if (support.relativeSourceFile != null) {
        support.sourceDirectory = with(MkAutomakeVpathMacroSupport) { args.sourceDirectory }
        return
      } else {
        with(support) { yieldAndResetState(input) }
        return
      }
    }

    val sourceDirectory = support.sourceDirectory
    val relativeSourceFile = support.relativeSourceFile
    if (
      sourceDirectory != null && relativeSourceFile != null &&
      args.last() == relativeSourceFile
    ) {
      if (with(MkAutomakeVpathMacroSupport) { sourceDirectory.isCurrentDirectory }) {
        // Source directory is the current directory, no preprocessing is required
        with(support) { yieldAndResetState(input, false) }
        return
      }

      val errors = mutableListOf<String>()
      val localCurrentDirectory =
        run {
          val currentDirectory = directoryStack.firstOrNull()
          if (currentDirectory == null) return@run support.localProjectDirectory
          if (!with(support) { currentDirectory.isAbsolute }) {
            MkAutomakeVpathMacroSupport.LOGGER.warn(
              "automake: the head of the directory stack: \"$currentDirectory\" is not an absolute path"
            )
          }
          with(support) { currentDirectory.toLocalPath() } ?: support.localProjectDirectory
        }

      if (MkAutomakeVpathMacroSupport.LOGGER.isDebugEnabled) {
        MkAutomakeVpathMacroSupport.LOGGER.debug("automake: current directory is \"$localCurrentDirectory\" (local)")
      }

      val localOverlayFile = with(support) {
        relativeSourceFile.toLocalPath(
          MkAutomakeVpathMacroSupportPreprocessInlinedEnsureSingleThreadLambda1x1(errors, relativeSourceFile, localCurrentDirectory),
        )
      }
        ?.let { localCurrentDirectory.resolve(it) }
      val overlayExists = localOverlayFile != null && localOverlayFile.isRegularFile()
      if (MkAutomakeVpathMacroSupport.LOGGER.isDebugEnabled) {
        MkAutomakeVpathMacroSupport.LOGGER.debug("automake: overlay file is \"$localOverlayFile\" (local, exists: $overlayExists)")
      }

      if (MkAutomakeVpathMacroSupport.LOGGER.isDebugEnabled) {
        val localSourceFile = with(support) { sourceDirectory.resolve(relativeSourceFile).toLocalPath() }
          ?.let { localCurrentDirectory.resolve(it).normalize() }
        MkAutomakeVpathMacroSupport.LOGGER.debug(
          "automake: source file is \"$localSourceFile\" (local, exists: ${localSourceFile?.let { it.isRegularFile() }})"
        )
      }

      yieldAll(errors.asSequence().map(::MkCommandLinePreprocessorWarning))
      with(support) {
        yieldAndResetState(
          if (overlayExists) input
          else input.copy(MkAutomakeVpathMacroSupportPreprocessInlinedEnsureSingleThreadLambda1x2(sourceDirectory)),
          false,
        )
      }
      return
    }

    with(support) { yieldAndResetState(input) }
  }
}
