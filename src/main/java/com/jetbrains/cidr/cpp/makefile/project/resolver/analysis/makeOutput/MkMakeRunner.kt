package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.SendChannel

/**
 * Runs make for the make-output stage.
 */
interface MkMakeRunner {
  /**
   * Starts make; its standard output and error lines (without line terminators) go to [makeOutput] and [makeError],
   * which are closed when make ends.
   *
   * @return make's exit code
   */
  suspend fun runMakeAsync(makeOutput: SendChannel<String>, makeError: SendChannel<String>): Deferred<Int>
}
