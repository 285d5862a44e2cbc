/*
 * Supplies makefile text to a caller as if it were make's standard output, reading the file
 * directly instead of running make. The input can be a directory, where the first regular file
 * found among MAKEFILE_NAMES is used. It can also be an explicit path, or "-" for standard input.
 * Path problems are recorded through the error handler and reported as MAKE_ERROR, returning
 * early. Otherwise every line is passed to onStandardOutput, followed by MAKE_SUCCESS.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.contentReaders

import com.jetbrains.cidr.cpp.makefile.MAKEFILE_NAMES
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.io.exists
import com.jetbrains.cidr.cpp.makefile.io.isDirectory
import com.jetbrains.cidr.cpp.makefile.io.isRegularFile
import com.jetbrains.cidr.cpp.makefile.io.lineSequence
import com.jetbrains.cidr.cpp.makefile.io.readBackslashContinuedLine
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkMakeExitCode.MAKE_ERROR
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkMakeExitCode.MAKE_SUCCESS
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkErrorHandler
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakeInput
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakefileContentReader
import com.jetbrains.cidr.cpp.makefile.tool.MakeSwitchBuilder
import java.io.BufferedReader
import java.io.IOException
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

internal class MkFileReadingMakefileContentReader : MkMakefileContentReader {
  /**
   * onExitCode receives the success code only after every line has been delivered. Each failed
   * path check reports MAKE_ERROR and returns before any output is produced.
   */
  override fun read(
    input: MkMakeInput,
    defaultMakeArgs: MakeSwitchBuilder,
    onStandardOutput: (MkMakefileContentReader, String) -> Unit,
    onStandardError: (MkMakefileContentReader, String) -> Unit,
    onExitCode: (Int) -> Unit,
    errorHandler: MkErrorHandler
  ) {
    try {
      val makefileInput = when (input) {
        is MkMakeInput.MakefileDirectory -> {
          val directory = input.path
          if (!directory.exists) {
            errorHandler.addError(MakefileBundle.message("no.such.file.or.directory", directory))
            onExitCode(MAKE_ERROR.value)
            return
          }
          if (!directory.isDirectory()) {
            errorHandler.addError(MakefileBundle.message("path.is.not.a.directory", directory))
            onExitCode(MAKE_ERROR.value)
            return
          }

          // Names are tried lazily in MAKEFILE_NAMES order, so the first that resolves to a
          // regular file wins and later names are never checked.
          val makefile = MAKEFILE_NAMES.asSequence()
            .map(directory::resolve)
            .firstOrNull(Path::isRegularFile)
          if (makefile == null) {
            errorHandler.addError(MakefileBundle.message("path.doesnt.contain.any.makefiles", directory))
            onExitCode(MAKE_ERROR.value)
            return
          }

          Files.newInputStream(makefile)
        }
        is MkMakeInput.Makefile -> when (input.path) {
          "-" -> System.`in`
          else -> {
            val file = Paths.get(input.path)
            if (!file.exists) {
              errorHandler.addError(MakefileBundle.message("no.such.file.or.directory", file))
              onExitCode(MAKE_ERROR.value)
              return
            }
            // Only directories are rejected here, so an existing path that is not a regular file
            // still goes on to be opened.
            if (file.isDirectory()) {
              errorHandler.addError(MakefileBundle.message("path.is.a.directory", file))
              onExitCode(MAKE_ERROR.value)
              return
            }

            Files.newInputStream(file)
          }
        }
      }
      // Text is decoded with the platform default charset, and use closes the stream afterwards,
      // including System.in for "-".
      makefileInput.reader(Charset.defaultCharset()).buffered().use { reader ->
        reader.lineSequence(BufferedReader::readBackslashContinuedLine).forEach {
          onStandardOutput(this, it)
        }
      }

      onExitCode(MAKE_SUCCESS.value)
    } catch (ioe: IOException) {
      errorHandler.addError(ioe)
    }
  }
}
