/*
 * Converts strings to Windows-style paths wrapped as MkParsedArg, replacing each '/' with '\';
 * strings without '/' are wrapped unchanged.
 */
package com.jetbrains.cidr.cpp.makefile.io

import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg

interface MkWindowsPathConverter
{
	/**
	 * Replaces forward slashes with backslashes.
	 */
	fun String.toNativeWindowsForm(): MkParsedArg = when
	{
		'/' in this -> replace('/', '\\').let(::MkParsedArg)

		else -> MkParsedArg(this)
	}
}
