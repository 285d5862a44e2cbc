/*
 * Read-only property delegate for MakefileSettingsFacade that calls its getter on every access.
 * The secondary constructor accepts a bound property reference.
 */
package com.jetbrains.cidr.cpp.makefile.settings

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty0

internal class ReadDelegate<T>(val getter: () -> T) : ReadOnlyProperty<MakefileSettingsFacade, T> {
    constructor(delegate: KProperty0<T>) : this(delegate::get)

    override fun getValue(
        thisRef: MakefileSettingsFacade,
        property: KProperty<*>
    ): T = getter()
}
