/*
 * Reads and writes a load's compiler commands as XML. Each command is an element with attributes
 * for its working directory, file, compiler and compiler kind, and one child element per argument.
 * Load and save both log and swallow their failures, so a bad or missing snapshot never stops a
 * load; it only leaves the load with no commands from the previous one.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.project.command.CPPCommandObject
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import org.jdom.Document
import org.jdom.Element
import org.jdom.input.SAXBuilder
import org.jdom.output.Format
import org.jdom.output.XMLOutputter
import java.io.File

/**
 * Stores the compiler commands parsed by the last load of a project in `.idea/makefile-snapshot.xml`.
 */
class MakefileSnapshotSerializer {
  fun load(project: Project): List<CPPCommandObject> {
    // A project without a base path, or with no snapshot file yet, starts from an empty list, just
    // as a first load does.
    val file = snapshotFile(project)?.takeIf { it.isFile } ?: return emptyList()
    // Any failure, such as malformed XML or a missing attribute, drops the whole snapshot rather
    // than only the bad command.
    return try {
      SAXBuilder().build(file).rootElement.elements(COMMAND).map { command ->
        CPPCommandObject(
          File(command.getAttributeValue(DIRECTORY)),
          File(command.getAttributeValue(FILE)),
          File(command.getAttributeValue(COMPILER)),
          OCCompilerKind.byName(command.getAttributeValue(KIND)),
          command.elements(ARG).map { it.getAttributeValue(VALUE) }
        )
      }
    }
    catch (e: Exception) {
      MakefileLog.LOG.warn("Unable to read the snapshot of the last load: $file", e)
      emptyList()
    }
  }

  fun save(snapshot: List<CPPCommandObject>, project: Project) {
    val file = snapshotFile(project) ?: return
    val root = Element(ROOT)
    for (command in snapshot) {
      val element = Element(COMMAND)
        .setAttribute(DIRECTORY, command.workingDirectory.path)
        .setAttribute(FILE, command.file.path)
        .setAttribute(COMPILER, command.compilerExecutable.path)
        .setAttribute(KIND, command.compilerKind.name)
      // Arguments are stored in order as child elements, and load reads them back in that same
      // order.
      command.arguments.forEach { element.addContent(Element(ARG).setAttribute(VALUE, it)) }
      root.addContent(element)
    }
    try {
      // Creates the folder if it is missing, so the first save in a new project can succeed.
      file.parentFile.mkdirs()
      // Replaces the whole file with the current snapshot, written as indented XML.
      file.outputStream().use { XMLOutputter(Format.getPrettyFormat()).output(Document(root), it) }
    }
    catch (e: Exception) {
      // A failed write is only logged, and the next load then reads whatever file was there
      // before, or nothing.
      MakefileLog.LOG.warn("Unable to store the snapshot of the load: $file", e)
    }
  }

  fun delete(project: Project) {
    // Ignores whether the delete succeeded; a missing file is not an error.
    snapshotFile(project)?.delete()
  }

  private fun snapshotFile(project: Project): File? =
    project.basePath?.let { File(File(it, Project.DIRECTORY_STORE_FOLDER), SNAPSHOT_FILE_NAME) }

  /**
   * Returns the direct children with the given name as a typed list.
   */
  private fun Element.elements(name: String): List<Element> = getChildren(name).filterIsInstance<Element>()

  private companion object {
    const val SNAPSHOT_FILE_NAME = "makefile-snapshot.xml"
    const val ROOT = "makefile-snapshot"
    const val COMMAND = "command"
    const val DIRECTORY = "directory"
    const val FILE = "file"
    const val COMPILER = "compiler"
    const val KIND = "kind"
    const val ARG = "arg"
    const val VALUE = "value"
  }
}
