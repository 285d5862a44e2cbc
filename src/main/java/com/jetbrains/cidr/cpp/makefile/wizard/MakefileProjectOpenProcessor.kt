/*
 * Specializes the shared Makefile open processor so the user is asked, on the event dispatch
 * thread, whether to trust a project; cancelling stops the opening entirely.
 */
package com.jetbrains.cidr.cpp.makefile.wizard

import com.intellij.ide.impl.OpenUntrustedProjectChoice
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.cidr.cpp.makefile.ID

class MakefileProjectOpenProcessor : MkAbstractProjectOpenProcessor() {

  @RequiresEdt
  override fun checkTrustedState(virtualFile: VirtualFile): OpenUntrustedProjectChoice {
    return ExternalSystemUtil.confirmOpeningUntrustedProject(virtualFile, ID)
  }
}
