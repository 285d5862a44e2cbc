package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.channels.consumeEachBackslashContinuedLine
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelParser.DirectoryStackElement
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MkAnalysisMessageAware
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.consumeEach

/**
 * Parses the raw make output and error streams and sends the results to the parser output.
 */
internal class MkProjectModelParserParseClosure2(
        private val parser: MkProjectModelParser,
        private val makeOutput: ReceiveChannel<String>,
        private val parserOutput: SendChannel<MakefileAnalysisMessage>,
        private val makeError: ReceiveChannel<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        parser.directoryStack.push(with(MkProjectModelParser) { parser.envProjectPath.toDirectory() })

        makeOutput.consumeEachBackslashContinuedLine { makeOutputLine ->
            check(!makeOutputLine.endsWith('\n')) { "The line shouldn't terminate with a newline: $makeOutputLine" }

            val directories = parser.directoryStack.asSequence()
                    .filterIsInstance<DirectoryStackElement.Directory>()
                    .map { it.directoryPath }
                    .toList()

            parser.lexer.lex(makeOutputLine, directories).forEach { lexResult ->
                when (lexResult) {
                    is MkProjectModelLexResult.OtherCommand -> {
                        // skip unknown command
                    }
                    is MkProjectModelLexResult.EnteringDirectory -> {
                        parser.directoryStack.push(with(MkProjectModelParser) { lexResult.directoryPath.toDirectory() })
                    }
                    is MkProjectModelLexResult.LeavingDirectory -> {
                        val currentDirectory = parser.directoryStack.poll()
                        if (currentDirectory != with(MkProjectModelParser) { lexResult.directoryPath.toDirectory() }) {
                            MakefileLog.LOG.error("${scope.javaClass.simpleName}: currentDirectory='$currentDirectory' but leavingDirectory='$lexResult'")
                        }
                    }
                    is MkProjectModelLexResult.EnteringUnknownDirectory -> {
                        parser.directoryStack.push(DirectoryStackElement.UnknownDirectory)
                    }
                    is MkProjectModelLexResult.LeavingUnknownDirectory -> {
                        val currentDirectory = parser.directoryStack.poll()
                        if (currentDirectory != DirectoryStackElement.UnknownDirectory) {
                            MakefileLog.LOG.error("${scope.javaClass.simpleName}: currentDirectory='$currentDirectory' but leaving unknown directory")
                        }
                    }
                    is MkProjectModelLexResult.MkCompilationCommand -> {
                        val currentDirectoryPath = parser.findCurrentDirectory()
                        val command = CompilationCommand(currentDirectoryPath, lexResult.args)
                        parserOutput.send(command)
                    }
                    is MkAnalysisMessageAware<*, *> -> {
                        parserOutput.send(lexResult.toAnalysisMessage())
                    }
                    else -> {
                        MakefileLog.LOG.error("${scope.javaClass.simpleName}: unexpected lexer output from the standard output stream: $lexResult")
                    }
                }
            }
        }

        // `consumeEach` consumes the channel even in case of an exception or cancellation
        makeError.consumeEach { makeErrorLine ->
            check(!makeErrorLine.endsWith('\n')) { "The line shouldn't terminate with a newline: $makeErrorLine" }

            parser.lexer.lexStderr(makeErrorLine).forEach { lexResult ->
                when (lexResult) {
                    is MkAnalysisMessageAware<*, *> -> {
                        parserOutput.send(lexResult.toAnalysisMessage())
                    }
                    else -> {
                        MakefileLog.LOG.error("${scope.javaClass.simpleName}: unexpected lexer output from the standard error stream: $lexResult")
                    }
                }
            }
        }
    }
}
