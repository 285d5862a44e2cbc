/*
 * Status error saying that an assembly file was ignored, with text built from a file name and a
 * directory. The secondary constructors take Path forms and reduce them to the primary
 * constructor, which takes a String.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import java.nio.file.Path

class AssemblyFileIgnored(
  val fileName: String?,
  val directory: Path?
) : ConstructorError(
  MakefileBundle.message("command.assembly.file.ignored.message", fileName, directory),
), MakefileStatusMessage {
  /**
   * Takes only a single-element path such as main.s; a path like src/main.s fails the require
   * check below.
   */
  constructor(
    fileName: Path?,
    directory: Path?
  ) : this(fileName?.ensureIsFileName()?.toString(), directory)

  /**
   * Splits a full path into its last element and its parent, e.g. /a/b/x.s becomes x.s in /a/b.
   */
  constructor(
    environmentFile: Path
  ) : this(
    fileName = environmentFile.fileName,
    directory = environmentFile.parent
  )

  private companion object {
    private fun Path.ensureIsFileName(): Path {
      require(nameCount == 1) { "The file ($this) should be just a file name (i. e. it shouldn't have a parent)" }
      return this
    }
  }
}
