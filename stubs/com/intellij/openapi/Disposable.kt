// Stand-in of CLion for running the Makefile plug-in outside it: Disposable.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
