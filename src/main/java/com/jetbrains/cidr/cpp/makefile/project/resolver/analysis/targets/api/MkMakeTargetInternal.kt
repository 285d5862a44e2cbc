/*
 * Names a make target and records whether it is phony; ordering compares names only, and toString
 * marks phony targets.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api

data class MkMakeTargetInternal(
  val name: String,
  val isPhony: Boolean
) : Comparable<MkMakeTargetInternal> {
  override fun compareTo(other: MkMakeTargetInternal): Int {
    return name.compareTo(other.name)
  }

  override fun toString() = if (isPhony) "$name [.PHONY]" else name
}
