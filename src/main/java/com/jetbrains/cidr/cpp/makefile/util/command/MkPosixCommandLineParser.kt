package com.jetbrains.cidr.cpp.makefile.util.command

import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches

/** Splits a command the way a POSIX shell splits words. */
object MkPosixCommandLineParser : MkCommandLineParser by MkDefaultCommandLineParser(CidrCompilerSwitches.Format.POSIX)
