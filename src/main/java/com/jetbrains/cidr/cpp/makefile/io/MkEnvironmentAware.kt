package com.jetbrains.cidr.cpp.makefile.io

import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment

/** Objects that are bound to and operate in context of a specific [CPPEnvironment]. */
interface MkEnvironmentAware {
  val environment: CPPEnvironment

  companion object {
    /**
     * Module-internal shorthand that reads the MinGW flag of the bound environment.
     */
    internal inline val MkEnvironmentAware.isMinGw: Boolean get() = environment.isMinGW
  }
}
