/*
 * Converts Makefile external configurations to and from XML for a project and supplies the editor
 * component for them. Serialization stores only the target name in a make element, and
 * deserialization resolves that name against the project's Makefile targets at load time. Both
 * serialize and getComponent reject a configuration of any other type or class with
 * IllegalArgumentException.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalConfigurationControl
import com.jetbrains.cidr.cpp.execution.external.build.ui.CLionExternalBuildComponent
import com.jetbrains.cidr.cpp.execution.external.build.ui.CLionExternalTargetConfigurable
import com.jetbrains.cidr.cpp.makefile.execution.build.ui.MakefileExternalBuildComponent
import com.jetbrains.cidr.execution.BuildTargetData

import org.jdom.Element

class MakefileExternalConfigurationControl(
    project: Project
) : CLionExternalConfigurationControl(project) {

  /**
   * Only the target name is written, not the project name, because deserialize takes the project
   * name from the current project.
   */
  override fun serialize(configuration: CLionExternalConfiguration): Element {
    require(configuration.type == MakefileExternalConfiguration.Type) {
      "Configuration type is not ${MakefileExternalConfiguration.Type}: ${configuration.type}"
    }
    require(configuration is MakefileExternalConfiguration) {
      "Configuration type is not a ${MakefileExternalConfiguration::class.java.simpleName}: ${configuration::class.java.name}"
    }
    val element = Element(MAKE_ELEMENT)
    element.setAttribute(TARGET_NAME_ATTRIBUTE, configuration.target.name)
    return element
  }

  /**
   * Returns null rather than throwing when the element is not a make element, lacks the targetName
   * attribute, or names a target the helper cannot find.
   */
  override fun deserialize(element: Element): CLionExternalConfiguration? {
    if (element.name != MAKE_ELEMENT) return null
    val projectName = project.name
    val targetName = element.getAttributeValue(TARGET_NAME_ATTRIBUTE) ?: return null
    val target = MakefileBuildConfigurationHelper(project).findTarget(BuildTargetData(projectName, targetName)) ?: return null
    return MakefileExternalConfiguration(target)
  }

  override fun getComponent(
      initial: CLionExternalConfiguration?,
      parentConfigurable: CLionExternalTargetConfigurable,
      isBuildTarget: Boolean
  ): CLionExternalBuildComponent {
    // A null initial skips both checks and is handed to the component as is.
    if (initial != null) {
      require(initial.type == MakefileExternalConfiguration.Type) {
        "Configuration type is not ${MakefileExternalConfiguration.Type}: ${initial.type}"
      }
      require(initial is MakefileExternalConfiguration) {
        "Configuration type is not a ${MakefileExternalConfiguration::class.java.simpleName}: ${initial::class.java.name}"
      }
    }
    return MakefileExternalBuildComponent(project, initial, parentConfigurable, isBuildTarget)
  }

  private companion object {
    @Deprecated("")
    private const val MAKE_ELEMENT = "make"

    @Deprecated("")
    private const val TARGET_NAME_ATTRIBUTE = "targetName"
  }
}
