/*
 * Holds the Makefile passed to the helper when a new project opens.
 */
package com.jetbrains.cidr.cpp.makefile.wizard

import java.io.File

data class MkOpenProjectSpec(val makefile: File)
