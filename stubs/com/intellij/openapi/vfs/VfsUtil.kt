// Stand-in of CLion for running the Makefile plug-in outside it: the local file system and VFS helpers.
package com.intellij.openapi.vfs

import java.io.File

class LocalFileSystem private constructor() {
  fun findFileByIoFile(file: File): VirtualFile? = if (file.exists()) VirtualFile(file) else null

  companion object {
    private val instance = LocalFileSystem()

    @JvmStatic
    fun getInstance(): LocalFileSystem = instance
  }
}

object VfsUtilCore {
  @JvmStatic
  fun virtualToIoFile(file: VirtualFile): File = file.ioFile
}

object VfsUtil {
  @JvmStatic
  fun virtualToIoFile(file: VirtualFile): File = file.ioFile
}
