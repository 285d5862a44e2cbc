/*
 * Gathers target data, possibly from several threads, into a synchronized list.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetData
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetsData
import java.util.Collections

class MkTargetsDataBuilder {

  private val targets: MutableList<MkTargetData> =
    Collections.synchronizedList(mutableListOf())

  /**
   * Each call builds a fresh MkTargetsData, dropping equal duplicates and keeping first-seen
   * order.
   */
  operator fun invoke() = MkTargetsData(targets.distinct())

  fun withTarget(target: MkTargetData): MkTargetsDataBuilder {
    targets.add(target)
    return this
  }
}
