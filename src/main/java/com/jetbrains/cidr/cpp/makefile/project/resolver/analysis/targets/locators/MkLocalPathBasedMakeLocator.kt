/*
 * Finds make executables on disk by trying a fixed list of names in order, under each PATH
 * directory in turn. An absolute name would be used as it stands.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.locators

import com.intellij.openapi.util.SystemInfo
import com.jetbrains.cidr.cpp.makefile.io.isExecutable
import com.jetbrains.cidr.cpp.makefile.io.isRegularFile
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

class MkLocalPathBasedMakeLocator : MkAbstractMakeLocator() {
  override val makeLocations: List<String> get() {
    // On Windows the names get the .exe suffix, so make becomes make.exe.
    val exeSuffix = if (SystemInfo.isWindows) ".exe" else ""
    // This order sets the result order: every mingw32-make hit comes before any gmake, make or
    // remake hit.
    val makeExecutables = listOf("mingw32-make", "gmake", "make", "remake").map { "$it$exeSuffix" }
    return makeExecutables
      .asSequence()
      .flatMap {
        val makeExecutablePath = Paths.get(it)
        if (makeExecutablePath.isAbsolute) {
          sequenceOf(makeExecutablePath)
        }
        else {
          // Look the executable up in every PATH entry
          System.getenv("PATH")
            .split(File.pathSeparatorChar)
            .asSequence()
            .map { Paths.get(it) }
            .map { it.resolve(makeExecutablePath) }
        }
      }
      .filter(Path::isRegularFile)
      .filter(Path::isExecutable)
      .map(Path::toString)
      .distinct()
      .toList()
  }
}
