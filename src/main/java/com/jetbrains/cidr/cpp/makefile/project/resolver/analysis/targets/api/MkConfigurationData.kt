/*
 * Holds one make build configuration (its targets, optional toolchain name and category) and turns
 * it into a MakefileBuildConfiguration through asBuildConfiguration.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api

import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration

data class MkConfigurationData(
  val makeTargets: List<String>,
  val toolchainName: String?,
  val category: MakefileBuildConfiguration.Category
) {
  fun asBuildConfiguration() = MakefileBuildConfiguration(makeTargets, toolchainName, category)

  // Identity is defined by the targets and the toolchain only; the category is ignored.
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as MkConfigurationData

    if (makeTargets != other.makeTargets) return false
    if (toolchainName != other.toolchainName) return false

    return true
  }

  /**
   * Mirrors equals by hashing only the targets and the toolchain. Entries that differ only in
   * category get the same hash and compare equal, so they merge in sets or as map keys.
   */
  override fun hashCode(): Int {
    var result = makeTargets.hashCode()
    result = 31 * result + (toolchainName?.hashCode() ?: 0)
    return result
  }
}
