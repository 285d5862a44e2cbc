// Stand-in of CLion for running the Makefile plug-in outside it: build (sync) view events.
package com.intellij.build.events

import com.intellij.build.issue.BuildIssue

interface BuildEvent

interface MessageEvent : BuildEvent {
  val kind: Kind

  enum class Kind { ERROR, WARNING, INFO }
}

interface BuildIssueEvent : MessageEvent {
  val issue: BuildIssue
}
