/*
 * Runs the make executable on a makefile or a directory and streams its output, line by line, to
 * callbacks supplied by the caller. read() is the entry point. runMake gets the process from
 * createMakeProcess, attaches listeners and settles a CompletableFuture with the exit code, and
 * read() blocks on that future. When the input fails validation or the process cannot be created,
 * the reason goes to the MkErrorHandler and an MkMakeExitCode value stands in for a real exit
 * code. Standard output passes through a line-unwrapping adapter built by unwrapConsumedLines,
 * while standard error reaches its callback unchanged.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.contentReaders

import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessNotCreatedException
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.encoding.EncodingManager
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.isMakefileDirectory
import com.jetbrains.cidr.cpp.makefile.io.MkCommandLineFactory
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwareCommandLineFactory
import com.jetbrains.cidr.cpp.makefile.io.exists
import com.jetbrains.cidr.cpp.makefile.io.isDirectory
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkMakeExitCode
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MkEnvironmentAwareMakeEnvironmentProvider
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MkMakeEnvironmentProvider
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkErrorHandler
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakeInput
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakeLocator
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakefileContentReader
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.locators.MkEnvironmentBasedMakeLocator
import com.jetbrains.cidr.cpp.makefile.text.getUnwrappedLineOrNull
import com.jetbrains.cidr.cpp.makefile.tool.MakeSwitchBuilder
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment

import java.nio.charset.Charset
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

/*
    A default implementation for a makefile content reader
    that runs the `make` command and returns its raw output.
 */
class MkDefaultMakefileContentReader(
    private val environment: CPPEnvironment,
    override val defaultCharset: Charset = EncodingManager.getInstance().defaultConsoleEncoding,
    private val commandLineFactory: MkCommandLineFactory =
        with(MkEnvironmentAwareCommandLineFactory) { environment.asCommandLineFactory() },
    private val processOutputListener: (ProcessEvent, Key<*>) -> Unit = { _, _ -> },
) : MkMakefileContentReader,
    MkMakeEnvironmentProvider by (with(MkEnvironmentAwareMakeEnvironmentProvider) { environment.asMakeEnvironmentProvider() })
{
    companion object {
        private val LOGGER = Logger.getInstance(MkDefaultMakefileContentReader::class.java)

        /**
         * Wraps consumer so that it is called only when getUnwrappedLineOrNull returns non-null
         * for an incoming fragment. The StringBuilder lives as long as the returned lambda, so
         * each call to this function starts with its own empty buffer.
         */
        private fun <T> unwrapConsumedLines(consumer: (T, String) -> Unit): (T, String) -> Unit {
            val accumulator = StringBuilder() // Collects the fragments of a wrapped line.

            return { receiver, lineFragment ->
                if (lineFragment.endsWith('\n')) {
                    // Fragments must arrive already stripped of their terminator. runMake trims
                    // trailing '\r' and '\n' before calling, so process output always meets this
                    // rule.
                    throw IllegalArgumentException("The line shouldn't terminate with a newline: $lineFragment")
                }

                val unwrappedLine = accumulator.getUnwrappedLineOrNull(lineFragment)
                if (unwrappedLine != null) {
                    consumer(receiver, unwrappedLine)
                }
            }
        }
    }

    // Supplies the executable path that createMakeProcess reads through makeLocationOrDefault.
    private val makeLocator: MkMakeLocator = MkEnvironmentBasedMakeLocator(environment)

    // The locale follows the charset that make's output is read with.
    override val makeEnvironment: Map<String, String>
        get() = super<MkMakeEnvironmentProvider>.makeEnvironment

    // Blocks the calling thread until make terminates or fails to start, then reports the
    // resulting code through onExitCode once.
    override fun read(
        input: MkMakeInput,
        defaultMakeArgs: MakeSwitchBuilder,
        onStandardOutput: (MkMakefileContentReader, String) -> Unit,
        onStandardError: (MkMakefileContentReader, String) -> Unit,
        onExitCode: (Int) -> Unit,
        errorHandler: MkErrorHandler
    ) {
        // the exit code is handed on before read() returns
        onExitCode(runMake(input, defaultMakeArgs, onStandardOutput, onStandardError, onExitCode, errorHandler).get())
    }

    // The returned future is completed by one of three paths. processTerminated supplies the real
    // exit code. A failure to create the process gives MAKE_EXECUTABLE_NOT_FOUND. MAKE_ERROR is
    // used when createMakeProcess rejects the input and returns null.
    private fun runMake(
        input: MkMakeInput,
        defaultMakeArgs: MakeSwitchBuilder,
        onStandardOutput: (MkMakefileContentReader, String) -> Unit,
        onStandardError: (MkMakefileContentReader, String) -> Unit,
        onExitCode: (Int) -> Unit,
        errorHandler: MkErrorHandler
    ) : Future<Int> =
        CompletableFuture<Int>().apply {
            val future = this

            val makeProcess = try {
                createMakeProcess(input, defaultMakeArgs, errorHandler)
            } catch (pnce: ProcessNotCreatedException) {
                // Reports the underlying cause when there is one, falling back to the exception
                // itself.
                val cause = pnce.cause ?: pnce

                errorHandler.addError(cause)
                future.complete(MkMakeExitCode.MAKE_EXECUTABLE_NOT_FOUND.value)

                return@apply // Early return.
            } ?: let {
                // A null process means createMakeProcess has already reported the reason to
                // errorHandler, so only the exit code is set here.
                future.complete(MkMakeExitCode.MAKE_ERROR.value)
                return@apply // Early return.
            }

            // If the future finishes exceptionally, for example through cancel(), the whole
            // process tree is killed so make and its children do not outlive the caller. A normal
            // completion with an exit code leaves the process alone.
            future.whenComplete { _, cause ->
                if (cause != null) {
                    environment.hostMachine.killProcessTree(makeProcess)
                }
            }

            val stdoutConsumer: (MkDefaultMakefileContentReader, String) -> Unit =
                unwrapConsumedLines(onStandardOutput)

            // This listener receives every text event, including output types other than stdout
            // and stderr, before any filtering, trimming or unwrapping.
            makeProcess.addProcessListener(object : ProcessAdapter() {
                override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                    processOutputListener(event, outputType)
                }
            })

            makeProcess.addProcessListener(object : ProcessAdapter() {
                // Closing stdin as soon as the process starts means make sees end of input instead
                // of waiting on it.
                override fun startNotified(event: ProcessEvent) {
                    // Close the process' standard input.
                    makeProcess.process.outputStream.close()
                }

                override fun processTerminated(event: ProcessEvent) {
                    // complete() has no effect on a future that is already done, so a termination
                    // after cancellation does not change the result.
                    future.complete(event.exitCode)
                }

                override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                    // Once the future is cancelled, remaining output is dropped instead of being
                    // forwarded to the callbacks.
                    if (future.isCancelled) {
                        return
                    }

                    // Trimming turns "all: foo\r\n" into "all: foo", which also satisfies the
                    // no-trailing-newline rule of the unwrapping consumer. An event with null text
                    // is skipped.
                    val makeOutputLine: String = event.text?.trimEnd('\r', '\n') ?: return

                    // Output types other than STDOUT and STDERR reach only processOutputListener.
                    if (outputType == ProcessOutputType.STDOUT) {
                        stdoutConsumer(this@MkDefaultMakefileContentReader, makeOutputLine)
                    } else if (outputType == ProcessOutputType.STDERR) {
                        onStandardError(this@MkDefaultMakefileContentReader, makeOutputLine)
                    }
                }
            })

            // Called only after both listeners are registered, so the startNotified handler that
            // closes stdin and the text handlers see every event.
            makeProcess.startNotify()
        }

    // Validates the input, picks the working directory and builds the command line. It returns
    // null after reporting an error when the input is unusable, and exceptions from process
    // creation, such as ProcessNotCreatedException, propagate to runMake.
    private fun createMakeProcess(
        input: MkMakeInput,
        defaultMakeArgs: MakeSwitchBuilder,
        errorHandler: MkErrorHandler
    ) : BaseProcessHandler<*>? {
        /*
            The working directory of the make process:
         */
        var parentDirectory: Path? = null

        // Switches are added to the result of copy(), so withInputFile works on that object
        // instead of the caller's defaultMakeArgs.
        val makeArgs = defaultMakeArgs.copy()

        when (input) {
            is MkMakeInput.Makefile -> {
                val filePath = input.path

                // `-` denotes standard input: the working
                // directory is then the current directory.
                // Otherwise the makefile gets validated.
                if (filePath != "-") {
                    // A missing path and a directory given as a makefile are each rejected with
                    // their own message before make runs.
                    val targetMakefile = Paths.get(filePath)
                    if (!targetMakefile.exists) {
                        val message = MakefileBundle.message("makefile.content.reader.no.such.file.or.directory", targetMakefile)
                        errorHandler.addError(message)
                        return null // Early return.
                    }

                    if (targetMakefile.isDirectory()) {
                        val message = MakefileBundle.message("makefile.content.reader.is.a.directory", targetMakefile)
                        errorHandler.addError(message)
                        return null // Early return.
                    }
                }

                // Pass the makefile to make:
                makeArgs.withInputFile(filePath)

                // The working directory is the makefile's own folder. For example,
                // "build/Makefile" resolved from /work/proj gives /work/proj/build, while "-" uses
                // ".".
                parentDirectory = if (filePath == "-") {
                    Paths.get(".")
                } else {
                    val targetMakefile = Paths.get(filePath)
                    val absoluteFile = targetMakefile.toAbsolutePath()

                    absoluteFile.parent
                }
            }

            is MkMakeInput.MakefileDirectory -> {
                val targetDir = input.path

                // The checks run in order, so a missing path is reported as missing rather than as
                // not a directory or as holding no makefiles.
                if (!targetDir.exists) {
                    val message = MakefileBundle.message("makefile.content.reader.no.such.file.or.directory", targetDir)
                    errorHandler.addError(message)
                    return null // Early return.
                }
                if (!targetDir.isDirectory()) {
                    val message = MakefileBundle.message("makefile.content.reader.not.a.directory", targetDir)
                    errorHandler.addError(message)
                    return null // Early return.
                }
                if (!targetDir.isMakefileDirectory()) {
                    val message = MakefileBundle.message("makefile.content.reader.directory.contains.no.makefiles", targetDir)
                    errorHandler.addError(message)
                    return null // Early return.
                }

                // Point the working directory
                // at the given target directory:
                parentDirectory = targetDir
            }
        }

        // The executable becomes the first element of the command line, ahead of the switches
        // built from makeArgs.
        val makeExecutable = makeLocator.makeLocationOrDefault
        // The same usePty value goes to both the command line factory and createProcess, so the
        // two calls agree.
        val usePty = false
        val colored = false
        // Line splitting is requested from createProcess, matching runMake, which treats each text
        // event as one line.
        val splitLines = true

        val consoleCommand = commandLineFactory.buildCommandLine(
            MkParsedArg(makeExecutable),
            parentDirectory,
            makeArgs.build().map(::MkParsedArg),
            makeEnvironment,
            usePty
        ).withCharset(defaultCharset)

        // The guard avoids building the command-line string when debug logging is off.
        if (LOGGER.isDebugEnabled) {
            LOGGER.debug("$makeEnvironment Running make: \"${consoleCommand.commandLineString}\"")
        }

        return environment.hostMachine.createProcess(consoleCommand, colored, usePty, true, splitLines)
    }
}
