// Stand-in of CLion for running the Makefile plug-in outside it: output and build-issue events.
package com.intellij.build.events.impl

import com.intellij.build.events.BuildIssueEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.issue.BuildIssue

class OutputBuildEventImpl(parentId: Any?, message: String, val isStdOut: Boolean) : AbstractBuildEvent(Any(), parentId, message)

class BuildIssueEventImpl(parentId: Any, override val issue: BuildIssue, override val kind: MessageEvent.Kind) :
  AbstractBuildEvent(Any(), parentId, issue.title), BuildIssueEvent
