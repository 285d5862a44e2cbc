/*
 * Turns a resolver error into a build-tool issue event: severity comes from the error's marker
 * interface, and the error itself is wrapped in MakefileResolverIssue, which supplies the title,
 * description and quick fixes.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.issues

import com.intellij.build.events.BuildIssueEvent
import com.intellij.build.events.MessageEvent.Kind
import com.intellij.build.events.impl.BuildIssueEventImpl
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileCriticalFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MkInfoMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MkWarningMessage

fun MakefileError.asBuildIssueEvent(parentEventId: Any): BuildIssueEvent {
  // Branches are checked in order, so a type carrying several markers gets the first match, e.g.
  // ERROR over WARNING; errors with no marker fall back to INFO.
  val eventKind = when (this) {
    is MakefileCriticalFailure -> Kind.ERROR
    is MkWarningMessage -> Kind.WARNING
    is MkInfoMessage -> Kind.INFO
    else -> Kind.INFO
  }
  return BuildIssueEventImpl(parentEventId, MakefileResolverIssue(this), eventKind)
}
