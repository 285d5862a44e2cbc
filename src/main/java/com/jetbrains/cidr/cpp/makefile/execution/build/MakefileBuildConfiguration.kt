/*
 * Immutable make build configuration named after its targets, with a comparator that orders by
 * category and then by name.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.openapi.util.text.NaturalComparator
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import java.util.Comparator

data class MakefileBuildConfiguration(
  val makeTargets: List<String>,
  val toolchainName: String? = null,
  val category: Category = Category.REGULAR,
) : CidrBuildConfiguration {

  /**
   * COMPARATOR compares by declaration order, so reordering these constants changes sorting.
   */
  enum class Category {
    PHONY, REGULAR, IMPLICIT
  }

  /**
   * Targets are joined as a command line, e.g. ["all", "clean"] gives "all clean".
   */
  override val name: String = ParametersListUtil.join(makeTargets)

  companion object {
    // phony < regular < implicit, then by name
    val COMPARATOR: Comparator<MakefileBuildConfiguration> =
      Comparator.comparing(MakefileBuildConfiguration::category).thenComparing({ it.name }, NaturalComparator.INSTANCE)
  }
}
