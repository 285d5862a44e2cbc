package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api

import org.jetbrains.annotations.Nls

/**
 * Collects the errors that occur while the targets are read.
 */
interface MkErrorHandler {
  fun addError(error: Throwable)

  /**
   * For a user-visible message when there is no exception to report.
   */
  fun addError(@Nls error: String)
}
