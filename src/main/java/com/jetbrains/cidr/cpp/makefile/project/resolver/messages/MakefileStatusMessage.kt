package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

/**
 * A message shown as a line of the stage's output rather than as a build issue.
 */
interface MakefileStatusMessage
