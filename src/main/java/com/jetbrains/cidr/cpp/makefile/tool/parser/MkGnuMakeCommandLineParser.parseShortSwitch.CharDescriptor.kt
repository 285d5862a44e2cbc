package com.jetbrains.cidr.cpp.makefile.tool.parser

data class CharDescriptor(val char: String, val descriptor: MkGnuMakeCommandLineParser.SwitchDescriptor?)
