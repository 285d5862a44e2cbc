// Stand-in of CLion for running the Makefile plug-in outside it: the encoding manager.
package com.intellij.openapi.vfs.encoding

import java.nio.charset.Charset

class EncodingManager private constructor() {
  val defaultConsoleEncoding: Charset get() = Charset.defaultCharset()

  companion object {
    private val instance = EncodingManager()

    @JvmStatic
    fun getInstance(): EncodingManager = instance
  }
}
