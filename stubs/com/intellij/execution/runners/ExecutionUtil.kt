// Stand-in of CLion for running the Makefile plug-in outside it: reporting an execution failure to the user.
package com.intellij.execution.runners

import com.intellij.openapi.project.Project

object ExecutionUtil {
  @JvmStatic
  fun handleExecutionError(project: Project, toolWindowId: String, taskName: String, e: Throwable) {
    println("ide | Error running '$taskName': ${e.message ?: e}")
  }
}
