package com.jetbrains.cidr.cpp.makefile.execution.build

import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildTarget

internal object MakefileBuildTargetsManagerExternalTargetListenerExternalTargetsChangedExternalConfigurationsClosure : (CLionExternalBuildTarget) -> Sequence<CLionExternalBuildConfiguration>
    {
  override fun invoke(data: CLionExternalBuildTarget): Sequence<CLionExternalBuildConfiguration> = data.buildConfigurations.asSequence()
}
