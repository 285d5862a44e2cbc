/*
 * Wraps a list of makefile target entries as external-system entity data tagged with ID and
 * converts them to build targets on request. Its KEY's processing weight is one above the module
 * key's weight.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api

import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.project.AbstractExternalEntityData
import com.jetbrains.cidr.cpp.makefile.ID
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildTarget
import com.jetbrains.cidr.external.system.model.ExternalModule
import kotlin.jvm.JvmField

/**
 * Entity which groups a list of makefile targets.
 */
class MkTargetsData(val targets: List<MkTargetData>) :
  AbstractExternalEntityData(ID) {

  /**
   * Create new list of makefile build targets.
   */
  fun asBuildTargets(): List<MakefileBuildTarget> = targets.map { it.asBuildTarget() }

  /**
   * Equal only when the runtime class matches, the superclass state is equal and the target lists
   * are equal in element order.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    if (!super.equals(other)) return false

    other as MkTargetsData

    if (targets != other.targets) return false

    return true
  }

  /**
   * Mixes the superclass hash with the target list's hash, so objects that are equal get equal
   * hashes.
   */
  override fun hashCode(): Int {
    var result = super.hashCode()
    result = 31 * result + targets.hashCode()
    return result
  }

  companion object {
    /**
     * Exposes KEY as a static field on MkTargetsData for Java callers.
     */
    @JvmField
    val KEY = Key.create(MkTargetsData::class.java, ExternalModule.OC_MODULE_KEY.processingWeight + 1)
  }
}
