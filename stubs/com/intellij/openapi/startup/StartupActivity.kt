// Stand-in of CLion for running the Makefile plug-in outside it: startup activities (run by ProjectManager.openProject).
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface StartupActivity {
  fun runActivity(project: Project)

  interface DumbAware : StartupActivity, com.intellij.openapi.project.DumbAware
}
