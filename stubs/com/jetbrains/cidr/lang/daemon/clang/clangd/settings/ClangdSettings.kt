// Stand-in of CLion for running the Makefile plug-in outside it: clangd settings (clangd is enabled).
package com.jetbrains.cidr.lang.daemon.clang.clangd.settings

import com.intellij.openapi.project.Project

class ClangdSettings {
  var isClangdEnabled: Boolean = true

  companion object {
    fun getInstance(project: Project): ClangdSettings = project.getService(ClangdSettings::class.java)
  }
}
