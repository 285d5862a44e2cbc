package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.jetbrains.cidr.cpp.project.command.CPPCommandObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Merges the commands of this load with those of the last one ([snapshot]): a file that make did not print again
 * (e.g. because it is up to date) keeps its last command.
 */
class MakefileCommandsMerger(private val snapshot: List<CPPCommandObject>) {
  private val parsedCommands = ConcurrentLinkedQueue<CPPCommandObject>()
  private val parsedFiles = ConcurrentHashMap.newKeySet<File>()

  fun onCommandParsed(command: CPPCommandObject) {
    parsedCommands += command
    parsedFiles += command.file.absoluteFile
  }

  /** The commands of the last load whose files this load has not parsed (yet). */
  val remainingCommands: List<CPPCommandObject>
    get() = snapshot.filter { it.file.absoluteFile !in parsedFiles }

  /** The snapshot to store: this load's commands and the remaining ones. */
  val newSnapshot: List<CPPCommandObject>
    get() = (parsedCommands.toList() + remainingCommands).distinct()
}
