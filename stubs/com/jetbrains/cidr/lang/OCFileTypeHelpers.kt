// Stand-in of CLion for running the Makefile plug-in outside it: file type helpers of the C/C++ language support.
package com.jetbrains.cidr.lang

object OCFileTypeHelpers {
  fun objExtensions(): Set<String> = setOf("o", "obj")
}
