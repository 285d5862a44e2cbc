package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.openapi.project.Project

class MakefileImmutableBuildConfigurationHelper(
    project: Project, override val targets: List<MakefileBuildTarget>
) : MakefileBuildConfigurationHelper(project)
