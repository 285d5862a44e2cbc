/*
 * Constructor error for an unclassified throwable: keeps it as the cause behind a general
 * localized message.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.jetbrains.cidr.cpp.makefile.MakefileBundle

internal class UnknownError(cause: Throwable)
    : ConstructorError(MakefileBundle.message("constructor.general.error.message"), cause)
