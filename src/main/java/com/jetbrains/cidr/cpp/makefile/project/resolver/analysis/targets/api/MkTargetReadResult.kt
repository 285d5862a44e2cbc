package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api

/**
 * Determine whether the target reading was successfully done.
 */
val MkTargetReadResult.isSuccessful get() = errors.isEmpty()
