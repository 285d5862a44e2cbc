/*
 * Helpers for reading wrapper command lines, recognising shell executables by file name and
 * option-like arguments by their leading dashes.
 */
@file:JvmName("MkCompilerWrapperUtils")

package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.compilerWrappers

import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import org.jetbrains.annotations.NonNls
import java.nio.file.Path

/**
 * Only the last path component is compared, so /bin/bash and bash both match, and a path without a
 * file name gives false.
 */
internal fun Path.isKnownShell() : Boolean = fileName?.toString()?.let { it in KNOWN_SHELLS } ?: false

@NonNls
private const val DOUBLE_DASH: String = "--"

@NonNls
private val KNOWN_SHELLS: LinkedHashSet<String> = linkedSetOf(
  "sh", "dash", "bash", "rbash", "csh", "bsd-csh", "tcsh", "ksh", "ksh93", "rksh", "rksh93", "zsh", "fish"
)

private fun Char.isDash() = this == '-'

private fun Char.isNotDash() = !isDash()

// Starts with a dash but is neither "--" nor begins with "---".
internal fun MkParsedArg.isCommandLineOption(): Boolean =
  value.length >= 2 && value[0].isDash() && when (value.length) {
    // For example "-c" and "--std=c99" are options, while "-", "--" and "---x" are not.
    2 -> value[1].isNotDash()
    else -> value[1].isNotDash() || value[2].isNotDash()
  }

internal fun MkParsedArg.isEndOfOptions(): Boolean =
  value == DOUBLE_DASH
