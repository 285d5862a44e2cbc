/*
 * Supplies a single make location taken from the toolchain environment's make executable path.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.locators

import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment

class MkEnvironmentBasedMakeLocator(private val environment: CPPEnvironment) : MkAbstractMakeLocator() {
  /**
   * Falls back to the plain name make when the environment has no make configured.
   */
  override val makeLocations: List<String> get() = listOf(environment.make?.executablePath ?: "make")
}
