/*
 * Exposes an ordered list of candidate make executable paths; the first is preferred, and "make"
 * is the fallback when the list is empty.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api

import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.locators.MkExplicitMakeLocator

interface MkMakeLocator {
  companion object {
    const val DEFAULT_MAKE_EXECUTABLE = "make"
  }

  val makeLocation: String?
    get() = makeLocations.firstOrNull()

  val makeLocationOrDefault: String
    get() = makeLocation ?: DEFAULT_MAKE_EXECUTABLE

  val makeLocations: List<String>

  /**
   * An empty list yields an empty result, and a single location yields this locator itself.
   */
  fun split(): List<MkMakeLocator> {
    return if (makeLocations.size == 1) listOf(this) else makeLocations.map { MkExplicitMakeLocator(it) }
  }
}
