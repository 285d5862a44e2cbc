/*
 * Collects the targets, implicit targets, variables and errors found while reading make targets,
 * and hands them out through the read-result getters. Producers call the add methods, and readers
 * get each backing collection wrapped by MkCollections. String errors become
 * MkTargetImportException, so the error list holds only Throwables.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.internal

import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkErrorHandler
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakeTargetInternal
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetReadResult
import com.jetbrains.cidr.cpp.makefile.util.MkCollections

import org.jetbrains.annotations.Nls

class MkDefaultTargetReadResult : MkTargetReadResult, MkErrorHandler {
  /**
   * Each backing collection is wrapped by the MkCollections synchronized helpers before any add
   * call reaches it.
   */
  private val _targets = MkCollections.toSynchronizedMutableList(mutableListOf<MkMakeTargetInternal>())
  private val _implicitTargets = MkCollections.toSynchronizedMutableList(mutableListOf<MkMakeTargetInternal>())
  private val _variables = MkCollections.toSynchronizedMutableMap(mutableMapOf<String, String>())
  private val _errors = MkCollections.toSynchronizedMutableList(mutableListOf<Throwable>())

  override fun getTargets(): List<MkMakeTargetInternal> = MkCollections.toImmutableList(_targets)
  override fun getImplicitTargets(): List<MkMakeTargetInternal> = MkCollections.toImmutableList(_implicitTargets)
  override fun getVariables(): Map<String, String> = MkCollections.toImmutableMap(_variables)
  override fun getErrors(): List<Throwable> = MkCollections.toImmutableList(_errors)

  fun addTarget(target: MkMakeTargetInternal) {
    _targets.add(target)
  }

  fun addImplicitTarget(target: MkMakeTargetInternal) {
    _implicitTargets.add(target)
  }

  /**
   * A repeated key replaces the earlier value, so the last value added for a name wins.
   */
  fun addVariable(key: String, value: String) {
    _variables[key] = value
  }

  override fun addError(error: Throwable) {
    _errors.add(error)
  }

  override fun addError(@Nls error: String) {
    addError(MkTargetImportException(error))
  }

  /**
   * Reports counts only; for example, one target and two errors give "1 target(s); 0 implicit
   * target(s); 0 variable(s); 2 error(s)".
   */
  override fun toString(): String {
    return "${_targets.size} target(s); ${_implicitTargets.size} implicit target(s); ${_variables.size} variable(s); ${_errors.size} error(s)"
  }
}
