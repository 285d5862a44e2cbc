/*
 * The immutable helpers copy the input first, so later changes to it don't show; the synchronized
 * ones wrap the live collection without copying.
 */
package com.jetbrains.cidr.cpp.makefile.util

import java.util.Collections

object MkCollections {
  fun <T> toImmutableList(list: List<T>): List<T> = Collections.unmodifiableList(ArrayList(list))

  fun <K, V> toImmutableMap(map: Map<K, V>): Map<K, V> = Collections.unmodifiableMap(LinkedHashMap(map))

  fun <K, V> toSynchronizedMap(map: Map<K, V>): Map<K, V> = Collections.synchronizedMap(map)

  fun <T> toSynchronizedMutableList(list: MutableList<T>): MutableList<T> = Collections.synchronizedList(list)

  fun <K, V> toSynchronizedMutableMap(map: MutableMap<K, V>): MutableMap<K, V> = Collections.synchronizedMap(map)
}
