/*
 * Builds the environment variables given to make: locale settings derived from the default
 * charset, plus CC and CXX when known. Implementations override the charset or compilers, and
 * makeEnvironment rebuilds its map on each access.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis

import com.jetbrains.cidr.cpp.makefile.util.MkCollections
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.LinkedHashMap

interface MkMakeEnvironmentProvider {
  val defaultCharset: Charset
    get() = Charset.defaultCharset()

  val cc: MkParsedArg?
    get() = null
  val cxx: MkParsedArg?
    get() = null
  val makeEnvironment: Map<String, String>
    get() {
      // A UTF-8 default charset gives "en_US.UTF-8", while US-ASCII falls back to the "C" locale.
      val lcAll = if (defaultCharset == StandardCharsets.US_ASCII) "C" else "en_US.$defaultCharset"
      val env = LinkedHashMap<String, String>()
      env["LC_ALL"] = lcAll
      env["LANGUAGE"] = lcAll
      // A null compiler leaves its key out of the map entirely.
      cc?.let { arg -> env["CC"] = arg.value }
      cxx?.let { arg -> env["CXX"] = arg.value }
      return MkCollections.toSynchronizedMap(MkCollections.toImmutableMap(env))
    }
}
