// Stand-in of CLion for running the Makefile plug-in outside it: the platform's token/element type.
package com.intellij.psi.tree

class IElementType(private val debugName: String) {
  override fun toString(): String = debugName
}
