// Stand-in of CLion for running the Makefile plug-in outside it: problems found while creating a toolchain environment.
package com.jetbrains.cidr.toolchains

import com.intellij.execution.ExecutionException

class EnvironmentProblems {
  private val list = mutableListOf<String>()

  val problems: List<String> get() = list

  fun addProblem(problem: String) {
    list += problem
  }

  fun hasProblems(): Boolean = list.isNotEmpty()

  fun throwAsExecutionException() {
    if (hasProblems()) throw ExecutionException(list.joinToString("\n"))
  }
}
