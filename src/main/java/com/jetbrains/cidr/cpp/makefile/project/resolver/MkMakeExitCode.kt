package com.jetbrains.cidr.cpp.makefile.project.resolver

enum class MkMakeExitCode(val value: Int) {
  MAKE_SUCCESS(0),
  MAKE_ERROR(2),

  /** Not an exit code of make: make could not be started. */
  MAKE_EXECUTABLE_NOT_FOUND(-1)
}
