/*
 * Runs make for a makefile or a makefile directory and streams its output to the caller's
 * callbacks. read first checks the input path, reporting an error and a MAKE_ERROR exit code if
 * the check fails. It then starts the process in the chosen working directory. Two reader threads
 * feed stdout and stderr lines to the callbacks, and the exit code is reported only after both
 * threads have finished.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.contentReaders

import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.isMakefileDirectory
import com.jetbrains.cidr.cpp.makefile.io.exists
import com.jetbrains.cidr.cpp.makefile.io.isDirectory
import com.jetbrains.cidr.cpp.makefile.io.readBackslashContinuedLine
import com.jetbrains.cidr.cpp.makefile.io.useLines
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkMakeExitCode
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkErrorHandler
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakeInput
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakeLocator
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakefileContentReader
import com.jetbrains.cidr.cpp.makefile.tool.MakeSwitchBuilder
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.concurrent.thread

class MkLegacyMakefileContentReader(private val makeLocator: MkMakeLocator) : MkMakefileContentReader {

    /**
     * Each path reports its outcome through onExitCode, except an IOException caught by the outer
     * handler, which is only passed to errorHandler.
     */
    override fun read(input: MkMakeInput,
                      defaultMakeArgs: MakeSwitchBuilder,
                      onStandardOutput: MkMakefileContentReader.(line: String) -> Unit,
                      onStandardError: MkMakefileContentReader.(line: String) -> Unit,
                      onExitCode: (code: Int) -> Unit,
                      errorHandler: MkErrorHandler) {
        // Left null for stdin makefiles or a makefile name with no parent, in which case exec uses
        // the JVM's current directory.
        var makefileDirectory: Path? = null
        try {
            // apply is inline, so each return inside this block leaves read itself and no process
            // is started.
            val makeArgs = defaultMakeArgs.copy().apply {
                when (input) {
                    is MkMakeInput.MakefileDirectory -> {
                        makefileDirectory = input.path
                        if (!makefileDirectory!!.exists) {
                            errorHandler.addError(MakefileBundle.message("no.such.file.or.directory",
                                    makefileDirectory))
                            onExitCode.invoke(MkMakeExitCode.MAKE_ERROR.value)
                            return
                        }
                        if (!makefileDirectory!!.isDirectory()) {
                            errorHandler.addError(MakefileBundle.message("path.is.not.a.directory",
                                    makefileDirectory))
                            onExitCode.invoke(MkMakeExitCode.MAKE_ERROR.value)
                            return
                        }
                        if (!makefileDirectory!!.isMakefileDirectory()) {
                            errorHandler.addError(MakefileBundle.message("path.doesnt.contain.any.makefiles",
                                    makefileDirectory))
                            onExitCode.invoke(MkMakeExitCode.MAKE_ERROR.value)
                            return
                        }
                    }
                    is MkMakeInput.Makefile -> {
                        val makefile = input.path
                        // For "build/Makefile" the working directory becomes "build". For a bare
                        // "Makefile", parent is null and the current directory is used.
                        withInputFile(makefile)
                        makefileDirectory = when (makefile) {
                            "-" -> {
                                // Makefile is read from stdin, set working directory to current
                                null
                            }
                            else -> {
                                val makefilePath = Paths.get(makefile)
                                if (!makefilePath.exists) {
                                    errorHandler.addError(MakefileBundle.message("no.such.file.or.directory",
                                            makefilePath))
                                    onExitCode.invoke(MkMakeExitCode.MAKE_ERROR.value)
                                    return
                                }
                                if (makefilePath.isDirectory()) {
                                    errorHandler.addError(MakefileBundle.message("path.is.a.directory",
                                            makefilePath))
                                    onExitCode.invoke(MkMakeExitCode.MAKE_ERROR.value)
                                    return
                                }
                                makefilePath.parent
                            }
                        }
                    }
                }
            }
            // The same platform default charset decodes both output streams.
            val charset = Charset.defaultCharset()
            val makeCommand = makeLocator.makeLocationOrDefault
            makeArgs.withExecutable(makeCommand)
            val makeProcess: Process
            try {
                val ss = makeArgs.build().toTypedArray()
                // The environment entries are formatted as KEY=VALUE strings, the form that
                // Runtime.exec expects.
                val os = makeEnvironment.map { (k, v) -> "$k=$v" }.toTypedArray()
                // An IOException here, such as a make executable that cannot be launched, is
                // reported as MAKE_EXECUTABLE_NOT_FOUND rather than falling through to the outer
                // handler.
                makeProcess = Runtime.getRuntime().exec(ss, os, makefileDirectory?.toFile())
            } catch (ioe: IOException) {
                errorHandler.addError(ioe)
                onExitCode.invoke(MkMakeExitCode.MAKE_EXECUTABLE_NOT_FOUND.value)
                return
            }
            // Closing make's stdin means a makefile read from "-" sees end of input at once
            // instead of waiting for data.
            makeProcess.outputStream.close()
            // stdout lines are joined across trailing backslashes before the callback sees them,
            // while stderr lines go through unchanged. Both streams are drained at the same time,
            // so neither pipe can fill up and stall make.
            val stdoutReader = thread(isDaemon = false, block = {
                BufferedReader(InputStreamReader(makeProcess.inputStream, charset))
                        .useLines(BufferedReader::readBackslashContinuedLine) { lines ->
                            lines.forEach { line ->
                                this.onStandardOutput(line)
                            }
                        }
            }, name = "$makeCommand stdout reader")
            // The callbacks run on these two reader threads, so onStandardOutput and
            // onStandardError may be called at the same time.
            val stderrReader = thread(isDaemon = false, block = {
                BufferedReader(InputStreamReader(makeProcess.errorStream, charset))
                        .useLines { lines ->
                            lines.forEach { line ->
                                this.onStandardError(line)
                            }
                        }
            }, name = "$makeCommand stderr reader")
            // Joining both readers before waitFor ensures every output line has been delivered
            // before onExitCode fires.
            stdoutReader.join()
            stderrReader.join()
            val makeExitCode = makeProcess.waitFor()
            onExitCode.invoke(makeExitCode)
        }
        catch (ioe: IOException) {
            // No exit code is reported on this path, so callers learn of the failure only through
            // errorHandler.
            errorHandler.addError(ioe)
        }
    }
}
