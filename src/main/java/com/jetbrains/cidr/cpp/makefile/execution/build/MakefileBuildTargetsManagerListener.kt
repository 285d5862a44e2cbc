/*
 * A message bus topic through which subscribers receive a list of Makefile build targets in
 * targetsUpdated.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.util.messages.Topic

interface MakefileBuildTargetsManagerListener {
  fun targetsUpdated(targets: List<MakefileBuildTarget>)

  companion object {
    @JvmField
    val TOPIC: Topic<MakefileBuildTargetsManagerListener> =
      Topic.create("Makefile build targets", MakefileBuildTargetsManagerListener::class.java)
  }
}
