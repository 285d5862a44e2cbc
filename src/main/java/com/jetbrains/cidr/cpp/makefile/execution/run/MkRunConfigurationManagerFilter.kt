package com.jetbrains.cidr.cpp.makefile.execution.run

import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildTarget
import java.util.function.Predicate

/** Decides which build targets get a run configuration. */
abstract class MkRunConfigurationManagerFilter : Predicate<MakefileBuildTarget> {
  /**
   * CleanFilter runs first; `and` short-circuits, so FileNameFilter never sees a target that
   * CleanFilter rejected.
   */
  companion object {
    // a target must pass every filter
    @JvmField
    val INSTANCE: Predicate<MakefileBuildTarget> = CleanFilter.and(FileNameFilter)
  }
}
