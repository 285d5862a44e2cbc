/*
 * Selects the make dialect, and getInstance accepts only GNU.
 */
package com.jetbrains.cidr.cpp.makefile.tool

enum class MakeType {
    GNU,
    NMAKE
}
