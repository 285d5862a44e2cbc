/*
 * Gives every make locator a string form taken from makeLocationOrDefault, which subclasses cannot
 * override.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.locators

import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakeLocator

abstract class MkAbstractMakeLocator : MkMakeLocator {
  final override fun toString(): String = makeLocationOrDefault
}
