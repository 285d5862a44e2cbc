/*
 * Keeps a Makefile target when its name has no extension, or has one listed by
 * OCFileTypeHelpers.objExtensions() other than o and obj. Every other target is dropped.
 */
package com.jetbrains.cidr.cpp.makefile.execution.run

import com.intellij.util.PathUtil
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildTarget
import com.jetbrains.cidr.lang.OCFileTypeHelpers

internal object FileNameFilter : MkRunConfigurationManagerFilter(){
    override fun test(target: MakefileBuildTarget): Boolean {
        val extension = PathUtil.getFileExtension(target.name);
        // A name without a dot, such as all, has no extension and is kept.
        if (extension == null || extension == "") {
            return true;
        }
        // Keep targets with an object-type extension, except plain object files
        if (OCFileTypeHelpers.objExtensions().contains(extension)) {
            // The lookup is case-sensitive, so main.o is dropped, while a listed extension outside
            // o and obj is kept.
            return if (objFileExtensions.contains(extension)) {
                false
            } else true;
        }
        // Any extension missing from objExtensions() ends here, and the target is dropped.
        return false;
    }
    private val objFileExtensions: Set<String> = setOf("o", "obj");
}
