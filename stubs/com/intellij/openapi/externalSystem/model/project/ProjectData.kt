// Stand-in of CLion for running the Makefile plug-in outside it: external project and module data.
package com.intellij.openapi.externalSystem.model.project

import com.intellij.openapi.externalSystem.model.ProjectSystemId

abstract class AbstractExternalEntityData(val owner: ProjectSystemId) {
  override fun equals(other: Any?) = other is AbstractExternalEntityData && other.javaClass == javaClass && other.owner == owner
  override fun hashCode() = owner.hashCode()
}

/**
 * The platform ProjectData also carries mutable version, group and description fields, which this
 * stub omits.
 */
class ProjectData(
  owner: ProjectSystemId,
  val externalName: String,
  val ideProjectFileDirectoryPath: String,
  val linkedExternalProjectPath: String
) : AbstractExternalEntityData(owner) {
  override fun equals(other: Any?) = super.equals(other) && (other as ProjectData).linkedExternalProjectPath == linkedExternalProjectPath
  override fun hashCode() = linkedExternalProjectPath.hashCode()
  override fun toString() = "project '$externalName' ($linkedExternalProjectPath)"
}

class ModuleData(
  val id: String,
  owner: ProjectSystemId,
  val moduleTypeId: String,
  val externalName: String,
  val moduleFileDirectoryPath: String,
  val externalConfigPath: String
) : AbstractExternalEntityData(owner) {
  override fun equals(other: Any?) = super.equals(other) && (other as ModuleData).id == id &&
                                     other.externalConfigPath == externalConfigPath
  override fun hashCode() = id.hashCode()
  override fun toString() = "module '$externalName' ($externalConfigPath)"
}
