/*
 * Wraps one caller-given make path as this locator's only candidate location.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.locators

class MkExplicitMakeLocator(override val makeLocation: String) : MkAbstractMakeLocator() {
  override val makeLocations: List<String> = listOf(makeLocation)
}
