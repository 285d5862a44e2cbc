package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.intellij.openapi.util.NlsSafe

/** An error that make printed, e.g. `make: foo.mk: No such file or directory`. */
class MakeError(@NlsSafe message: String) : AnalysisError(message), MkInfoMessage
