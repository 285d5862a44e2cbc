// Stand-in of CLion for running the Makefile plug-in outside it: what a file chooser may select.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.vfs.VirtualFile

open class FileChooserDescriptor(
  private val chooseFiles: Boolean,
  private val chooseFolders: Boolean,
  chooseJars: Boolean,
  chooseJarsAsFiles: Boolean,
  chooseJarContents: Boolean,
  chooseMultiple: Boolean,
) {
  open fun isFileSelectable(file: VirtualFile?): Boolean = file != null && if (file.isDirectory) chooseFolders else chooseFiles
}
