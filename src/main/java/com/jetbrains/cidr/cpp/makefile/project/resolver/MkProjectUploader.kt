package com.jetbrains.cidr.cpp.makefile.project.resolver

/**
 * Uploads the project to the remote host of the toolchain before it is analyzed there.
 */
interface MkProjectUploader {
  /**
   * Completes before the analysis stage starts, so the analysis sees the uploaded files.
   */
  fun upload()
}
