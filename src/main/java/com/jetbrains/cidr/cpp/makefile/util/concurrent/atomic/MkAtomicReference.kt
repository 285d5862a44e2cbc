/*
 * Extends AtomicReference with a compare-and-set that reports the value it saw and whether it
 * swapped.
 */
@file:JvmName("MkAtomicReference")

package com.jetbrains.cidr.cpp.makefile.util.concurrent.atomic

import java.util.concurrent.atomic.AtomicReference

fun <V> AtomicReference<V>.getAndCompareAndSet(expect: V, update: V): Pair<V, Boolean> {
  while (true) {
    val old = get()
    // Identity decides the match; a mismatch returns at once without writing.
    if (old !== expect) return old to false
    if (compareAndSet(old, update)) return old to true
  }
}
