/*
 * A mutable, XML-serializable form of MakefileBuildConfiguration. Its annotated properties are
 * what gets persisted. asMake turns the stored state into the immutable data class, and fromMake
 * copies one back in.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.Tag
import com.intellij.util.xmlb.annotations.XCollection

@Tag("build-configuration")
class BuildConfiguration {
  /**
   * Targets are written as make-target elements inside a make-targets wrapper. The empty
   * valueAttributeName stores each target as element text rather than as an attribute.
   */
  @get:XCollection(
    style = XCollection.Style.v2,
    propertyElementName = "make-targets",
    elementName = "make-target",
    valueAttributeName = ""
  )
  var makeTargets: MutableList<String> = mutableListOf()

  @get:Attribute("toolchainName")
  var toolchainName: String? = null

  /**
   * REGULAR is the default when the category attribute is absent.
   */
  @get:Attribute("category")
  var category: MakefileBuildConfiguration.Category = MakefileBuildConfiguration.Category.REGULAR

  internal fun asMake(): MakefileBuildConfiguration {
    return MakefileBuildConfiguration(
      makeTargets = makeTargets, toolchainName = toolchainName, category = category
    )
  }

  companion object {
    internal fun fromMake(configuration: MakefileBuildConfiguration): BuildConfiguration {
      return BuildConfiguration().also {
        // addAll fills this instance's own empty list instead of replacing the property.
        it.makeTargets.addAll(configuration.makeTargets)
        it.toolchainName = configuration.toolchainName
        it.category = configuration.category
      }
    }
  }
}
