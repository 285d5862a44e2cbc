/*
 * Feeds each line from the channel into getUnwrappedLineOrNull with one shared buffer, and calls
 * the action on each non-null result.
 */
package com.jetbrains.cidr.cpp.makefile.channels

import com.jetbrains.cidr.cpp.makefile.text.getUnwrappedLineOrNull
import kotlinx.coroutines.channels.ReceiveChannel

suspend fun ReceiveChannel<String>.consumeEachBackslashContinuedLine(action: suspend (String) -> Unit) {
  val currentViolation = StringBuilder()

  for (line in this) {
    require(!line.endsWith("\n")) { "The line shouldn't terminate with a newline: $line" }
    val nextViolation = currentViolation.getUnwrappedLineOrNull(line)
    if (nextViolation != null) action(nextViolation)
  }
  // This runs after the channel closes, so text still held in the buffer reaches the action
  // instead of being dropped.
  if (currentViolation.isNotEmpty()) action(currentViolation.toString())
}
