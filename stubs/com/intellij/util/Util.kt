// Stand-in of CLion for running the Makefile plug-in outside it: small com.intellij.util classes.
package com.intellij.util

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

fun interface Consumer<T> {
  fun consume(t: T)
}

fun interface Function<Param, Result> {
  fun `fun`(param: Param): Result
}

object ConcurrencyUtil {
  /** Daemon threads named [name] (numbered after the first). */
  @JvmStatic
  fun newNamedThreadFactory(name: String): ThreadFactory {
    val count = AtomicInteger()
    return ThreadFactory { r ->
      val n = count.incrementAndGet()
      Thread(r, if (n == 1) name else "$name-$n").apply { isDaemon = true }
    }
  }
}

object ExceptionUtil {
  @JvmStatic
  fun getRootCause(e: Throwable): Throwable {
    var root = e
    while (true) root = root.cause?.takeIf { it !== root } ?: return root
  }
}

object PathUtil {
  @JvmStatic
  fun getFileExtension(name: String): String? = name.lastIndexOf('.').takeIf { it >= 0 }?.let { name.substring(it + 1) }
}
