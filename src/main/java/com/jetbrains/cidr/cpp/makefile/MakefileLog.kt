/*
 * Shared logger for this package, categorized by the package name prefixed with "#".
 */
package com.jetbrains.cidr.cpp.makefile

import com.intellij.openapi.diagnostic.Logger

object MakefileLog {
    @JvmField
    val LOG = Logger.getInstance("#" + MakefileLog::class.java.`package`.name)
}
