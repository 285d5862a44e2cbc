package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import kotlinx.coroutines.channels.SendChannel

/**
 * Analyzes the project (runs make and reads what it prints) and sends what it finds to the constructor.
 */
interface MakefileProjectAnalyzer {
  suspend fun analyze(analyzerOutput: SendChannel<MakefileAnalysisMessage>)

  enum class Type {
    /** Read the compiler commands out of the output of `make --just-print`. */
    OUTPUT_PARSING
  }
}
