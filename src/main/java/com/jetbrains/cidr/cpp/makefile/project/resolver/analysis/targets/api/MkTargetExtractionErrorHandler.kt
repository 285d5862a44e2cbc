package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api

import com.jetbrains.cidr.cpp.makefile.MakefileLog

/**
 * A way to handle unexpected behavior of the makefile target extractor.
 */
interface MkTargetExtractionErrorHandler {

  /**
   * Called on every unexpected line on stdout.
   */
  fun onUnexpectedStdout(accumulatingErrorHandler: MkErrorHandler, line: String)

  /**
   * Called on every unexpected line on stderr.
   */
  fun onUnexpectedStderr(accumulatingErrorHandler: MkErrorHandler, line: String)

  /**
   * Called as soon as an unexpected exit code occurs.
   */
  fun onUnexpectedExitCode(accumulatingErrorHandler: MkErrorHandler, exitCode: Int)

  /**
   * The companion implements the interface, so the type name itself serves as the default handler
   * that only logs.
   */
  companion object : MkTargetExtractionErrorHandler {
    /**
     * Logs all messages.
     */
    override fun onUnexpectedStdout(accumulatingErrorHandler: MkErrorHandler, line: String) = run {
      MakefileLog.LOG.info("make stdout> $line")
    }

    override fun onUnexpectedStderr(accumulatingErrorHandler: MkErrorHandler, line: String) = run {
      // Stderr is logged at warn level and the other events at info. The accumulating handler is
      // never touched here.
      MakefileLog.LOG.warn("make stderr> $line")
    }

    override fun onUnexpectedExitCode(accumulatingErrorHandler: MkErrorHandler, exitCode: Int) = run {
      MakefileLog.LOG.info("make exited with code $exitCode")
    }
  }
}
