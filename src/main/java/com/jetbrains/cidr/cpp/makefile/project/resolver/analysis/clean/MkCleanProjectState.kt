/*
 * Holds the persisted clean choice for Makefile project loading, defaulting to clean.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.clean

import com.intellij.openapi.components.BaseState

@Suppress("PropertyName")
class MkCleanProjectState : BaseState() {
  var doClean : Boolean by property(true)
}
