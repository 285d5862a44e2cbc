// Stand-in of CLion for running the Makefile plug-in outside it: file type helpers of the C/C++ language support.
package com.jetbrains.cidr.lang

object OCFileTypeHelpers {
  /** Extensions of compiled outputs: object files and the libraries built from them. */
  fun objExtensions(): Set<String> = setOf("o", "obj", "a", "lib", "so", "dylib", "dll")
}
