// Stand-in of CLion for running the Makefile plug-in outside it: an import failure described by a build issue.
package com.intellij.openapi.externalSystem.issue

import com.intellij.build.issue.BuildIssue
import com.intellij.openapi.externalSystem.model.ExternalSystemException

class BuildIssueException(val buildIssue: BuildIssue) : ExternalSystemException(buildIssue.title, null)
