package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api

/**
 * Flags for target extraction.
 *
 * @property makeTarget Which target to call make with (by default `.DEFAULT` target is used).
 * @property includeBuiltinRules Whether to print out built-in rules.
 * @property includeBuiltinVariables Whether to print out built-in variables.
 * @property includeTargetsWithSlashes Whether to include targets which file name includes the separator
 *                                     (i.e. `./foo` or `a/b`).
 * @property explicitMakeArgs Custom arguments for `make` program call.
 */
data class MkTargetExtractionFlags(val makeTarget: String? = ".DEFAULT",
                                   val includeBuiltinRules: Boolean = false,
                                   val includeBuiltinVariables: Boolean = false,
                                   val includeTargetsWithSlashes: Boolean = false,
                                   val explicitMakeArgs: List<String> = emptyList()
) {
  /**
   * This is one shared instance. All its properties are read-only vals, so derive variants with
   * copy().
   */
  companion object {
    /**
     * Default extraction flags.
     */
    val DEFAULT_FLAGS = MkTargetExtractionFlags()
  }
}
