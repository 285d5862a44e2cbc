package com.jetbrains.cidr.cpp.makefile.execution.build

import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalConfiguration

internal object MakefileBuildTargetsManagerExternalTargetListenerExternalTargetsChangedExternalCleanConfigurationsClosure3 : (CLionExternalConfiguration) -> MakefileBuildTarget
    {
  override fun invoke(configuration: CLionExternalConfiguration) = (configuration as MakefileExternalConfiguration).target
}
