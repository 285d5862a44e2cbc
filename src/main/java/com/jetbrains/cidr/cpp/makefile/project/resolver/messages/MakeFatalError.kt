package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.intellij.openapi.util.NlsSafe

/** A fatal error that make printed (`make: *** … Stop.`). */
class MakeFatalError(@NlsSafe message: String) : AnalysisError(message), MkInfoMessage
