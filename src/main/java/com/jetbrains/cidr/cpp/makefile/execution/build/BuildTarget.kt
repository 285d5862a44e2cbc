/*
 * A persisted target holding a name and its serializable build configurations. It converts to and
 * from MakefileBuildTarget, and each configuration goes through BuildConfiguration's own asMake
 * and fromMake.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.openapi.project.Project
import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.Tag
import com.intellij.util.xmlb.annotations.XCollection

@Tag("build-target")
class BuildTarget() {

  @get:Attribute("name")
  var name: String? = null

  @get:XCollection(style = XCollection.Style.v2, propertyElementName = "build-configurations")
  var configurations: MutableList<BuildConfiguration> = mutableListOf()

  /**
   * Returns null when no name was stored, for example an element without a name attribute.
   * Otherwise it passes the project's name first, then this name and the converted configurations.
   */
  internal fun asMake(project: Project): MakefileBuildTarget? {
    val name: String = name ?: return null
    return MakefileBuildTarget(
      project.name,
      name,
      configurations.map { it.asMake() })
  }

  companion object {
    internal fun fromMake(target: MakefileBuildTarget): BuildTarget {
      return BuildTarget().also {
        it.name = target.name
        it.configurations.addAll(target.buildConfigurations.map { BuildConfiguration.fromMake(it) })
      }
    }
  }
}
