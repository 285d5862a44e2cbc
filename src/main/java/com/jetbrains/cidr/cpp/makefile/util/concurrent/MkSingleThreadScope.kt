package com.jetbrains.cidr.cpp.makefile.util.concurrent

import java.util.concurrent.atomic.AtomicReference

/**
 * Guards a method that must not be entered by two threads at once: a concurrent entry is reported to [onViolation].
 */
class MkSingleThreadScope(
  private val className: String,
  private val methodName: String,
  private val onViolation: (String) -> Unit,
) {
  private val owner = AtomicReference<Thread?>(null)

  inline fun <T> ensureSingleThread(block: () -> T): T {
    val entered = enter()
    try {
      return block()
    }
    finally {
      if (entered) exit()
    }
  }

  /** @return whether this call took the scope (false for a re-entry or a violation) */
  @PublishedApi
  internal fun enter(): Boolean {
    val current = Thread.currentThread()
    if (owner.compareAndSet(null, current)) return true
    val other = owner.get()
    if (other != null && other !== current) {
      onViolation("$className.$methodName() entered by thread \"${current.name}\" while thread \"${other.name}\" is inside")
    }
    return false
  }

  @PublishedApi
  internal fun exit() {
    owner.set(null)
  }
}
