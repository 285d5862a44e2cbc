@file:JvmName("MakefileResolverMessageKt")

package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

fun MakefileError.asException(): Exception = Exception(details, Exception(description))
