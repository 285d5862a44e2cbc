// Stand-in of CLion for running the Makefile plug-in outside it: CollectionFactory.
package com.intellij.util.containers

object CollectionFactory {
  /**
   * Always case-sensitive, unlike the platform set, which follows the file system's case
   * sensitivity.
   */
  @JvmStatic
  fun createFilePathSet(paths: Collection<String>): MutableSet<String> = HashSet(paths)
}
