/*
 * Recognises ccache by the path's file name alone: exactly "ccache", or "ccache-" followed by at
 * least one character, such as "ccache-gcc".
 */
@file:JvmName("MkCcacheUtils")

package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.compilerWrappers

import org.jetbrains.annotations.NonNls
import java.nio.file.Path

@NonNls
private const val CCACHE: String = "ccache"

private val CCACHE_WRAPPERS: Regex = "ccache-.+".toRegex()

/**
 * A path with no file name, such as a root, is never ccache.
 */
internal fun Path.isCcache(): Boolean = when (val fileName = fileName?.toString()) {
  null -> false
  CCACHE -> true
  else -> fileName matches CCACHE_WRAPPERS
}
