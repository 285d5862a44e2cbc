package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

sealed class MakefileConstructorMessage(message: String) : MakefileResolverMessage(message)
