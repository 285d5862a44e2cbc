@file:JvmName("MakefileUtilKt")

package com.jetbrains.cidr.cpp.makefile

import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.util.containers.CollectionFactory
import com.jetbrains.cidr.cpp.makefile.io.fileNameMatches
import com.jetbrains.cidr.cpp.makefile.io.isDirectory
import java.nio.file.Files
import java.nio.file.Path

val ID = ProjectSystemId("Makefile", MakefileBundle.message("external.system.name"))

val MAKEFILE_NAMES = listOf("GNUmakefile", "makefile", "Makefile")
val MAKEFILE_NAMES_SET = CollectionFactory.createFilePathSet(MAKEFILE_NAMES)
val MAKEFILE_NAME_PATTERN = "(?:${MAKEFILE_NAMES.joinToString("|")})".toRegex()

fun Path.isMakefileDirectory() =
  Files.newDirectoryStream(this) { !it.isDirectory() && it.fileNameMatches(MAKEFILE_NAME_PATTERN) }.use {
    it.iterator().hasNext()
  }
