// Stand-in of CLion for running the Makefile plug-in outside it: icons of an external system.
package com.intellij.openapi.externalSystem.ui

import javax.swing.Icon

interface ExternalSystemIconProvider {
  val reloadIcon: Icon
}
