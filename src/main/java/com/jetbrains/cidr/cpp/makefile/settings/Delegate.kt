/*
 * Turns a getter and setter pair into a Kotlin property delegate for `MakefileSettingsFacade`. The
 * secondary constructor binds both to an existing mutable property reference, so each read and
 * write goes straight through, and `thisRef` and `property` are ignored.
 */
package com.jetbrains.cidr.cpp.makefile.settings

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty

internal class Delegate<T>(
  val getter: () -> T,
  val setter: (T) -> Unit
) : ReadWriteProperty<MakefileSettingsFacade, T> {

  constructor(delegate: KMutableProperty0<T>) : this(delegate::get, delegate::set)

  override fun getValue(thisRef: MakefileSettingsFacade, property: KProperty<*>): T {
    return getter()
  }

  override fun setValue(thisRef: MakefileSettingsFacade, property: KProperty<*>, value: T) {
    setter(value)
  }
}
