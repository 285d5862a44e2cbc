// Stand-in of CLion for running the Makefile plug-in outside it: DumbAware and DumbAwareAction.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import java.util.function.Supplier
import javax.swing.Icon

interface DumbAware

abstract class DumbAwareAction(text: Supplier<String>?, description: Supplier<String>?, icon: Icon?) :
  AnAction(text, description, icon), DumbAware {
  constructor() : this(null, null, null)
  constructor(text: Supplier<String>) : this(text, null, null)
}
