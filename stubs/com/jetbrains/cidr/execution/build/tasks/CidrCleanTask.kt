// Stand-in of CLion for running the Makefile plug-in outside it: the task of cleaning a build configuration.
package com.jetbrains.cidr.execution.build.tasks

import com.intellij.task.ProjectTask
import com.jetbrains.cidr.execution.CidrBuildConfiguration

class CidrCleanTask(val buildConfiguration: CidrBuildConfiguration) : ProjectTask
