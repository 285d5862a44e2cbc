/*
 * Rejects any Makefile target named clean in any letter case, such as Clean or CLEAN, and keeps
 * every other target.
 */
package com.jetbrains.cidr.cpp.makefile.execution.run

import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildTarget

internal object CleanFilter : MkRunConfigurationManagerFilter(){
    override fun test(target: MakefileBuildTarget): Boolean = !target.name.equals("clean", true)
}
