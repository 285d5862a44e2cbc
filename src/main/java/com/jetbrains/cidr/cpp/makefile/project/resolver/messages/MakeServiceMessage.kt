package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.intellij.openapi.util.NlsSafe

/** A service message of make, e.g. `make: Nothing to be done for 'all'.` */
class MakeServiceMessage(@NlsSafe message: String) : AnalysisInfoMessage(message)
