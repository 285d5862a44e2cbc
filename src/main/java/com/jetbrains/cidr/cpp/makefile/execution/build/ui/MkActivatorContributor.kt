/*
 * Activates the build tool window only for events whose build configuration is a
 * MakefileBuildConfiguration; every other event yields false.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build.ui

import com.jetbrains.cidr.cpp.execution.build.CLionBuildToolWindowActivator
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration
import com.jetbrains.cidr.execution.build.CidrBuildEvent

class MkActivatorContributor : CLionBuildToolWindowActivator.Contributor {
  override fun shouldActivate(event: CidrBuildEvent<*>): Boolean =
    event.buildConfiguration is MakefileBuildConfiguration
}
