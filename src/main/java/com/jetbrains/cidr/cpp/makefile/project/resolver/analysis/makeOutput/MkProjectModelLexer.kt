package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.io.FileUtilRt
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAware
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwarePathMapper.Companion.asPathMapper
import com.jetbrains.cidr.cpp.makefile.io.MkPathMapper
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.EnteringDirectory
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.LeavingDirectory
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.MkCompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.MkLexerWarning
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.MkMakeError
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.MkMakeFatalError
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.MkMakeServiceMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.MkNoRuleToMakeTarget
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.MkUntrackableDirectoryChange
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.OtherCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.automake.MkAutomakeVpathMacroSupport
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.compilerWrappers.MkCcacheSupport
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.compilerWrappers.MkLibtoolSupport
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.shellScriptParsers.MkMinGwMakeOutputParser
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.shellScriptParsers.MkPosixShellParser
import com.jetbrains.cidr.cpp.makefile.util.MkPropertiesProvider
import com.jetbrains.cidr.cpp.makefile.util.command.MkCommandLineParser
import com.jetbrains.cidr.cpp.makefile.util.command.MkEnvironmentAwareCommandLineParser.Companion.asCommandLineParser
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.MkRawCommand
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerResolver
import org.intellij.lang.annotations.Language
import java.nio.file.Path
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicReference

/**
 * Parses `make` output, recognising entering/leaving directories and compilation commands.
 */
class MkProjectModelLexer(
    private val localProjectDirectory: Path,
    override val environment: CPPEnvironment,
    override val compilerResolver: (path: Path, environment: CidrToolEnvironment) -> OCCompilerKind? =
        OCCompilerResolver.Companion::resolve,
    propertiesProvider: MkPropertiesProvider
) : MkCompilerResolutionCapable,
    MkEnvironmentAware,
    MkPathMapper by environment.asPathMapper(),
    MkCommandLineParser by environment.asCommandLineParser() {
    /**
     * Built on first use, so the preprocessors (including the one given `this`) are created after
     * construction completes. They are folded in list order: libtool, then ccache, then automake.
     */
    private val commandLinePreprocessors by lazy {
        listOf<MkCommandLinePreprocessor>(
            MkLibtoolSupport(pathFactory),
            MkCcacheSupport(pathFactory),
            MkAutomakeVpathMacroSupport(localProjectDirectory, this)
        )
    }

    private val shellScriptParser: MkShellScriptParser = when {
        environment.isMinGW -> when {
            // On MinGW the POSIX parser is used only when this property is set. The default is
            // false.
            propertiesProvider.`is`("makefile.mingw.use.posix.shell.parser", false) -> MkPosixShellParser
            else -> MkMinGwMakeOutputParser
        }
        else -> MkPosixShellParser
    }

    /**
     * Two names per supported separator: the full path in that separator's form and its last
     * segment. For `/usr/bin/gcc` with `/` this gives `/usr/bin/gcc` and `gcc`. Duplicates across
     * separators are dropped. If neither custom path is set the list is empty and only the
     * heuristics in `tryMatchCommand` apply.
     */
    private val compilers: List<String> by lazy {
        val cCompilerPath = environment.toolchain.customCCompilerPath
        val cxxCompilerPath = environment.toolchain.customCXXCompilerPath
        val compilerNames = mutableListOf<String>()

        fun CidrToolEnvironment.compilerNames(toolchainCompiler: String) {
            supportedFileSeparators.forEach { fileSeparator ->
                compilerNames += FileUtilRt.toSystemDependentName(toolchainCompiler, fileSeparator)
                compilerNames += FileUtilRt.splitPath(toolchainCompiler, fileSeparator).last()
            }
        }

        cCompilerPath?.let { environment.compilerNames(it) }
        cxxCompilerPath?.let { environment.compilerNames(it) }
        compilerNames.distinct()
    }

    /**
     * Tries to parse the give command line according to known `make` idioms.
     *
     * @throws IllegalArgumentException if the command line still ends with a newline (this would
     * mean that proper trimming was not performed)
     */
    @Throws(IllegalArgumentException::class)
    internal fun lex(
        @Language("sh") trimmedLine: String,
        directoryStack: List<MkParsedArg>
    ): Sequence<MkProjectModelLexResult> = sequence {
        // The check runs only when the returned sequence is first iterated, not when `lex` is
        // called, so the exception surfaces at the consumer.
        require(!trimmedLine.endsWith('\n')) { "The line shouldn't terminate with a newline: $trimmedLine" }
        // Order matters: directory messages are tried first, then service messages.
        // `parseShellSyntax` always returns true, so it is the catch-all and must stay last.
        if (parseDirectoryChange(trimmedLine)) return@sequence
        if (parseServiceMessage(trimmedLine)) return@sequence
        if (parseShellSyntax(trimmedLine, directoryStack)) return@sequence
    }

    @Throws(IllegalArgumentException::class)
    internal fun lexStderr(@Language("sh") trimmedLine: String): Sequence<MkProjectModelLexResult> = sequence {
        require(!trimmedLine.endsWith('\n')) { "The line shouldn't terminate with a newline: $trimmedLine" }
        // Stderr lines are only checked for service messages. The Boolean result is ignored
        // because nothing else is tried.
        parseServiceMessage(trimmedLine)
    }

    private suspend fun SequenceScope<MkProjectModelLexResult>.parseDirectoryChange(@Language("sh") trimmedLine: String): Boolean {
        // `AtomicReference` serves as a holder that the `set` reference can write to. The `!!`
        // below holds because the consumer runs before `true` is returned.
        val directory = AtomicReference<String?>(null)
        when {
            ENTERING_DIRECTORY_PATTERN.withGroupValueIfMatches(trimmedLine, "enteringDirectory", directory::set) -> {
                yield(enteringDirectory(MkParsedArg(directory.get()!!)))
                return true
            }
            LEAVING_DIRECTORY_PATTERN.withGroupValueIfMatches(trimmedLine, "leavingDirectory", directory::set) -> {
                yield(leavingDirectory(MkParsedArg(directory.get()!!)))
                return true
            }
            ENTERING_UNKNOWN_PATTERN.containsMatchIn(trimmedLine) -> {
                // Treat this as entering an unknown directory:
                yield(MkProjectModelLexResult.EnteringUnknownDirectory)
                return true
            }
            LEAVING_UNKNOWN_PATTERN.containsMatchIn(trimmedLine) -> {
                // Treat this as leaving an unknown directory:
                yield(MkProjectModelLexResult.LeavingUnknownDirectory)
                return true
            }
        }
        return false
    }

    private suspend fun SequenceScope<MkProjectModelLexResult>.parseServiceMessage(@Language("sh") trimmedLine: String): Boolean {
        val message = AtomicReference<String?>(null)
        val target = AtomicReference<String?>(null)
        when {
            MAKE_SERVICE_MESSAGE.withGroupValueIfMatches(trimmedLine, "message", message::set) -> {
                // Handle `make` service messages.
                yield(MkMakeServiceMessage(message.get()!!))
                return true
            }
            MAKE_ERROR.withGroupValueIfMatches(trimmedLine, "message", message::set) -> {
                yield(MkMakeError(message.get()!!))
                return true
            }
            MAKE_FATAL_ERROR.withGroupValueIfMatches(trimmedLine, "message", message::set) -> {
                val fatalError = when {
                    // The whole line is matched again to pull out the target. If it doesn't match,
                    // the generic fatal error is reported with the same message.
                    MAKE_FATAL_ERROR_NO_RULE_TO_MAKE_TARGET.withGroupValueIfMatches(trimmedLine, "target", target::set) ->
                        MkNoRuleToMakeTarget(message.get()!!, target.get()!!)
                    else ->
                        MkMakeFatalError(message.get()!!)
                }
                yield(fatalError)
                return true
            }
        }
        return false
    }

    private suspend fun SequenceScope<MkProjectModelLexResult>.parseShellSyntax(
        @Language("sh") trimmedLine: String,
        directoryStack: List<MkParsedArg>
    ): Boolean {
        // Directories entered with `cd` are kept only for this one output line. Whatever is still
        // on the stack when the line ends is reported as left below.
        val localDirectoryStack = ArrayDeque<MkParsedArg>()

        for (commandLine in shellScriptParser.parseShellScript(trimmedLine)) {
            // The innermost `cd` from this line wins. Otherwise the first element of
            // `directoryStack` is treated as the current directory, and the project directory is
            // the last fallback.
            val envDirectoryStackHead = localDirectoryStack.peek()
                ?: directoryStack.firstOrNull()
                ?: localProjectDirectory.toEnvPath()

            val nonMakeDirectoryChange = commandLine.tryMatchDirectoryChange(envDirectoryStackHead)
            if (nonMakeDirectoryChange != null) {
                yield(nonMakeDirectoryChange)
                // Only an entered directory changes the stack. An untrackable change is reported,
                // but later relative paths still resolve against the previous head.
                if (nonMakeDirectoryChange is EnteringDirectory) {
                    localDirectoryStack.push(nonMakeDirectoryChange.directoryPath)
                }
                continue
            }

            // The local entries (most recent first) are placed before the outer stack, so index 0
            // is the current directory for the preprocessors.
            val preprocessedCommands = commandLine.preprocessCommand(localDirectoryStack + directoryStack)
            for (preprocessorResult in preprocessedCommands) {
                val lexResult = when (preprocessorResult) {
                    is MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedAsmCompilationCommand -> {
                        OtherCommand
                    }
                    is MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedCompilationCommand ->
                        MkCompilationCommand(preprocessorResult.args)
                    is MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedLinkCommand -> {
                        OtherCommand
                    }
                    is MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedCompilationOrLinkCommand ->
                        MkCompilationCommand(preprocessorResult.args)
                    is MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedRegularCommand -> {
                        preprocessorResult.args.tryMatchCommand() ?: OtherCommand
                    }
                    is MkCommandLinePreprocessorResult.MkCommandLinePreprocessorWarning -> {
                        MkLexerWarning(preprocessorResult.message)
                    }
                }
                yield(lexResult)
            }
        }

        // `ArrayDeque` iterates from the head, so leave events come innermost first, mirroring the
        // pushes in reverse.
        for (leftDirectory in localDirectoryStack) {
            yield(leavingDirectory(leftDirectory))
        }

        return true
    }

    private fun Regex.withGroupValueIfMatches(
        line: CharSequence,
        groupName: String,
        groupValueConsumer: (String) -> Unit = {
            // Do nothing.
        }
    ): Boolean {
        // The pattern must cover the entire line. A group that took no part in the match gives
        // null, which counts as no match.
        val groupValue = matchEntire(line)?.groups?.get(groupName)?.value
        if (groupValue != null) {
            groupValueConsumer(groupValue)
            return true
        }
        return false
    }

    /**
     * Runs the command through the command line preprocessors, in order.
     */
    private fun MkRawCommand.preprocessCommand(directoryStack: List<MkParsedArg>) =
        commandLinePreprocessors.fold(toParsedArgs(), directoryStack)

    private fun List<MkParsedArg>.tryMatchCommand(): MkCompilationCommand? {
        if (isEmpty()) {
            return null
        }

        // A known compiler is a match:
        for (compiler in compilers) {
            // Exact string comparison against the first argument, so a path form not in
            // `compilers` falls through to the checks below.
            if (this[0].value == compiler) {
                return MkCompilationCommand(this)
            }
        }
        // If that didn't succeed and the list has only 1 element, the match will fail, return early:
        if (size == 1) {
            return null
        }

        // Let the compiler resolver decide whether this is a compiler invocation:
        if (isCompilerInvocation(this, environment)) {
            return MkCompilationCommand(this)
        }

        // Try to recognize the command as having at least one essential compilation flag:
        val hasEssentialFlags = asSequence()
            .map(MkParsedArg::value)
            .any(ESSENTIAL_FLAGS_PATTERN::matches)

        // A single essential flag is enough. For example, `tool -std=c11 x.c` matches.
        if (hasEssentialFlags) {
            return MkCompilationCommand(this)
        }

        // Ensure that at least 3 known compilation flags are present.
        val flagsOfInterestSize = asSequence()
            .map(MkParsedArg::value)
            .count(FLAGS_OF_INTEREST_PATTERN::matches)

        // For example, `tool -DFOO -Iinc -O2 x.c` has 3 matching flags and is accepted, while
        // `tool -DFOO -Iinc x.c` has 2 and is not.
        if (flagsOfInterestSize >= FLAGS_OF_INTEREST_THRESHOLD) {
            return MkCompilationCommand(this)
        }

        // All fail, this isn't a compilation command:
        return null
    }

    /**
     * Try to recognize the command as changing the current directory.
     *
     * @param envDirectoryStackHead current directory for resolving relative paths in a given command
     */
    private fun MkRawCommand.tryMatchDirectoryChange(envDirectoryStackHead: MkParsedArg?): MkProjectModelLexResult? {
        // `pushd`/`popd` anywhere in the command make it untrackable. This is checked before the
        // `cd` match.
        if (UNTRACKABLE_DIRECTORY_CHANGE_PUSHD_POPD.any { regex -> regex.containsMatchIn(this.value) }) {
            return MkUntrackableDirectoryChange(this)
        }
        val envDirectory = MkParsedArg(
            DIRECTORY_CHANGE.matchEntire(this.value)?.groups?.get("directory")?.value
                ?: return null
        )

        // Targets built from shell or make variables, and `cd -`, depend on state this lexer does
        // not track.
        if (UNTRACKABLE_DIRECTORY_CHANGE_TARGET_PREFIXES.any { envDirectory.value.startsWith(it) } ||
            UNTRACKABLE_DIRECTORY_CHANGE_TARGETS.any { envDirectory.value == it }
        ) {
            return MkUntrackableDirectoryChange(this)
        }

        // An absolute directory is entered as is. A relative one is resolved against the current
        // head.
        return when {
            envDirectory.isAbsolute -> {
                if (LOGGER.isDebugEnabled) {
                    LOGGER.debug("make: Entering directory \"$envDirectory\" (absolute)...")
                }
                enteringDirectory(envDirectory)
            }
            envDirectoryStackHead != null -> {
                val absoluteEnvDirectory = envDirectoryStackHead.resolve(envDirectory)
                if (LOGGER.isDebugEnabled) {
                    LOGGER.debug(
                        "make: Entering directory \"$envDirectory\" (relative, resolved to \"$absoluteEnvDirectory\")..."
                    )
                }
                enteringDirectory(absoluteEnvDirectory)
            }
            else -> {
                MkUntrackableDirectoryChange(this)
            }
        }
    }

    private fun enteringDirectory(envDirectory: MkParsedArg) =
        EnteringDirectory(envDirectory.toNativeForm())

    private fun leavingDirectory(envDirectory: MkParsedArg) =
        LeavingDirectory(envDirectory.toNativeForm())

    private companion object {
        private val LOGGER = Logger.getInstance(MkProjectModelLexer::class.java)

        private val UNTRACKABLE_DIRECTORY_CHANGE_PUSHD_POPD = arrayOf(
            PUSHD,
            POPD
        )

        private val UNTRACKABLE_DIRECTORY_CHANGE_TARGET_PREFIXES = arrayOf(
            "$", // $(HOME) or $HOME
            "\"$" // "$(HOME)"
        )

        private val UNTRACKABLE_DIRECTORY_CHANGE_TARGETS = arrayOf(
            "-", "\"-\"", // `cd -'
            "'-'"
        )

        /**
         * Helps to detect compilation commands which weren't recognized by any of
         * [MkCommandLinePreprocessor]s or known compilers.
         *
         * Compilation commands often have flags like `-O0`, `-Wall` and various flags
         * starting with `-D...'.
         */
        @Language("RegExp")
        private val FLAGS_OF_INTEREST = arrayOf(
            // GNU Compiler Collection
            "-D.+",
            "-I.+",
            "-O\\d+",
            "-Ofast",
            "-Og",
            "-Os",
            "-W.+",

            // MSVC
            "/D.+",
            "/Fa",
            "/I.+",
            "/O1",
            "/O2",
            "/Ob",
            "/Od",
            "/Og",
            "/Oi",
            "/Os",
            "/Ot",
            "/Ox",
            "/Oy",
            "/TC",
            "/TP",
            "/Tc",
            "/Tp",
            "/Wall",
            "/nologo"
        )

        // Entries are joined unescaped, so each entry is itself a regex. The anchors require a
        // whole argument to match, so `-W.+` accepts `-Wall` but not `x-Wall`.
        private val FLAGS_OF_INTEREST_PATTERN = Regex("^(?:${FLAGS_OF_INTEREST.joinToString("|")})$")

        private const val FLAGS_OF_INTEREST_THRESHOLD = 3

        @Language("RegExp")
        private val ESSENTIAL_FLAGS = arrayOf(
            // GNU Compiler Collection
            "-Wall",
            "-Wnoexcept",
            "-ansi",
            "-fPIE",
            "-fno-rtti",
            "-fpie",
            "-fsyntax-only",
            "-gdwarf",
            "-isystem",
            "-nostdinc",
            "-nostdinc\\+\\+",
            "-pthread",
            "-std=.+",

            // MSVC
            "/EH.*",
            "/Fd",
            "/Fo",
            "/Zs",
            "/std:.+"
        )

        // Anchored like `FLAGS_OF_INTEREST_PATTERN`, so each entry must match a whole argument.
        private val ESSENTIAL_FLAGS_PATTERN = Regex("^(?:${ESSENTIAL_FLAGS.joinToString("|")})$")
    }
}
