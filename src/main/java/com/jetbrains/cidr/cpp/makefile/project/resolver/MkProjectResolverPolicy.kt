package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.intellij.openapi.externalSystem.importing.ProjectResolverPolicy

/**
 * @param cleanUnconditionally run the clean target before the analysis, without asking
 */
data class MkProjectResolverPolicy(val cleanUnconditionally: Boolean = false) : ProjectResolverPolicy
