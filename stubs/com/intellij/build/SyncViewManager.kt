// Stand-in of CLion for running the Makefile plug-in outside it: the sync view, printed to stdout as `sync | ...`.
package com.intellij.build

import com.intellij.build.events.BuildEvent
import com.intellij.build.events.BuildIssueEvent
import com.intellij.build.events.impl.OutputBuildEventImpl

class SyncViewManager {
  fun onEvent(buildId: Any, event: BuildEvent) = printSyncEvent(event)
}

internal fun printSync(text: String) {
  for (line in text.trimEnd('\n', '\r').lines()) println("sync | $line")
}

internal fun printSyncEvent(event: BuildEvent) {
  when (event) {
    is BuildIssueEvent -> {
      printSync("${event.kind}: ${event.issue.title}")
      if (event.issue.description != event.issue.title) printSync(event.issue.description)
    }
    is OutputBuildEventImpl -> printSync(event.message)
  }
}
