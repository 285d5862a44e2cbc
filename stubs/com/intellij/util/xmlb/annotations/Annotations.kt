// Stand-in of CLion for running the Makefile plug-in outside it: XML serialization annotations (markers only).
package com.intellij.util.xmlb.annotations

import kotlin.reflect.KClass

annotation class Attribute(val value: String = "")

annotation class Tag(val value: String = "")

annotation class XCollection(
  val elementTypes: Array<KClass<*>> = [],
  val style: Style = Style.v1,
  val propertyElementName: String = "",
  val elementName: String = "",
  val valueAttributeName: String = "value",
) {
  enum class Style { v1, v2 }
}
