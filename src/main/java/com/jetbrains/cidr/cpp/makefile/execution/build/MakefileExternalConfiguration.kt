/*
 * Wraps one Makefile build target as an external configuration that is always enabled and named
 * after the target, with a MAKE type object carrying its display name and icon. Copies keep the
 * same target and carry over user data, and equality compares the target, type, name and enabled
 * flag.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.openapi.util.UserDataHolderBase
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.api.AbstractExternalConfigurationType
import com.jetbrains.cidr.cpp.makefile.MakefileBundle

import icons.ClionMakefileIcons

import javax.swing.Icon

class MakefileExternalConfiguration(
    val target: MakefileBuildTarget
) : UserDataHolderBase(), CLionExternalConfiguration {
  override val type: CLionExternalConfiguration.Type = MakefileExternalConfiguration.Type
  override val name: String = target.name
  override val isEnabled: Boolean = true

  /**
   * Builds a new wrapper over the same target and copies both copyable and plain user data into
   * it, so the copy carries the original's attached data as well as its target.
   */
  fun copy(): CLionExternalConfiguration {
    val that = MakefileExternalConfiguration(target)
    this.copyCopyableDataTo(that)
    this.copyUserDataTo(that)
    return that
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as MakefileExternalConfiguration

    if (target != other.target) return false
    if (type != other.type) return false
    if (name != other.name) return false
    if (isEnabled != other.isEnabled) return false

    return true
  }

  override fun hashCode(): Int {
    var result = target.hashCode()
    result = 31 * result + type.hashCode()
    result = 31 * result + name.hashCode()
    result = 31 * result + isEnabled.hashCode()
    return result
  }

  object Type: AbstractExternalConfigurationType("MAKE") {
    override val displayName: String = MakefileBundle.message("external.configuration.type.name")
    override val icon: Icon? = ClionMakefileIcons.Makefile
  }
}
