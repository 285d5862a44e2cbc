package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetsData
import com.jetbrains.cidr.external.system.workspace.ExternalWorkspace

internal class MakefileBuildTargetsManagerLoadAutoTargetsRunActivityClosure(private val project: Project) : Runnable {
  override fun run() {
    val manager = project.service<MakefileBuildTargetsManager>()
    // events are skipped while the auto targets are being initialized
    manager.initializationLock.incrementAndGet()
    try {
      manager.autoTargets = ExternalWorkspace.findExternalModuleNodes(project)
          .asSequence()
          .mapNotNull { ExternalSystemApiUtil.find(it, MkTargetsData.KEY) }
          .flatMap { it.data.asBuildTargets().asSequence() }
          .sortedWith(MakefileBuildTarget.COMPARATOR)
          .toList()
    } finally {
      manager.initializationLock.decrementAndGet()
    }
  }
}
