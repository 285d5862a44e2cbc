/*
 * Holds the user's build targets in a form the XML serializer can store, built from Makefile
 * targets through BuildTarget.fromMake.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.util.xmlb.annotations.XCollection

class MakefileBuildTargetsManagerState {
  /**
   * Each target is written as a build-target element inside a user-build-targets wrapper element.
   */
  @get:XCollection(
      style = XCollection.Style.v2,
      propertyElementName = "user-build-targets",
      elementName = "build-target")
  var userTargets: MutableList<BuildTarget> = mutableListOf()

  companion object {
    fun fromMake(userTargets: List<MakefileBuildTarget>): MakefileBuildTargetsManagerState {
      val state = MakefileBuildTargetsManagerState()
      userTargets.mapTo(state.userTargets) { BuildTarget.fromMake(it) }
      return state
    }
  }
}
