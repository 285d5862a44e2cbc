package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api

import java.nio.file.Path

/**
 * Either a directory to run make in, or a makefile given as a String.
 */
sealed class MkMakeInput {
  data class MakefileDirectory(val path: Path) : MkMakeInput()
  data class Makefile(val path: String) : MkMakeInput() // Can be a specific file path
}
