/*
 * Represents each result of lexing make output for project-model analysis as one case of a closed
 * hierarchy. The cases cover directory enter and leave events (with or without a known path), make
 * diagnostics, compilation commands, and a catch-all for other commands. Diagnostic cases
 * implement MkAnalysisMessageAware, so a consumer turns each one into its analysis message through
 * toAnalysisMessage. The text, and the target for a missing rule, is passed along unchanged. The
 * toString overrides print the case name and its key value for logs and tests.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AnalysisWarningMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakeError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakeFatalError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakeServiceMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MkAnalysisMessageAware
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MkInfoMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MkWarningMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.NoRuleToMakeTarget
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.rawCommand
import com.jetbrains.cidr.cpp.makefile.util.command.MkRawCommand

import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls

/**
 * Because the class is sealed, a `when` over results must handle every case declared here, so
 * adding a case makes those exhaustive checks fail to compile until they cover it.
 */
internal sealed class MkProjectModelLexResult {
    data class EnteringDirectory(val directoryPath: MkParsedArg) : MkProjectModelLexResult() {
        override fun toString() = "${javaClass.simpleName}(directory='$directoryPath')"
    }

    data class LeavingDirectory(val directoryPath: MkParsedArg) : MkProjectModelLexResult() {
        override fun toString() = "${javaClass.simpleName}(directory='$directoryPath')"
    }

    /**
     * These are objects because the event carries no path, so every occurrence is the same
     * instance and compares equal.
     */
    object EnteringUnknownDirectory : MkProjectModelLexResult() {
        override fun toString(): String = javaClass.simpleName
    }

    object LeavingUnknownDirectory : MkProjectModelLexResult() {
        override fun toString(): String = javaClass.simpleName
    }

    data class MkUntrackableDirectoryChange(
        val command: MkRawCommand,
    ) : MkProjectModelLexResult(),
        MkAnalysisMessageAware<MkWarningMessage, AnalysisWarningMessage>,
        MkWarningMessage {
        @Nls
        override val message: String

        /**
         * The message is resolved once, when the object is built, by filling the bundle template
         * with the raw command text. Equality still depends only on command, because message is
         * not a constructor property.
         */
        init {
            message = MakefileBundle.message("analysis.untrackable.directory.change", command.value)
        }

        override fun toAnalysisMessage(): AnalysisWarningMessage = AnalysisWarningMessage(message)

        override fun toString() = "${javaClass.simpleName}(command='${command.value}')"
    }

    data class MkMakeServiceMessage(
        @NonNls override val message: String,
    ) : MkProjectModelLexResult(),
        MkAnalysisMessageAware<MkInfoMessage, MakeServiceMessage>,
        MkInfoMessage {
        override fun toAnalysisMessage(): MakeServiceMessage = MakeServiceMessage(message)

        override fun toString() = "${javaClass.simpleName}(serviceMessage='$message')"
    }

    data class MkMakeError(
        @NonNls override val message: String,
    ) : MkProjectModelLexResult(),
        MkAnalysisMessageAware<MkInfoMessage, MakeError>,
        MkInfoMessage {
        override fun toAnalysisMessage(): MakeError = MakeError(message)

        override fun toString() = "${javaClass.simpleName}(errorMessage='$message')"
    }

    /**
     * Unlike its siblings, this class is open. Its toString is final, so every subclass prints the
     * same format, with its own runtime class name taken from javaClass.simpleName.
     */
    open class MkMakeFatalError(
        @NonNls override val message: String,
    ) : MkProjectModelLexResult(),
        MkAnalysisMessageAware<MkInfoMessage, MakeFatalError>,
        MkInfoMessage {
        override fun toAnalysisMessage(): MakeFatalError = MakeFatalError(message)

        final override fun toString() = "${javaClass.simpleName}(errorMessage='$message')"
    }

    /**
     * As a plain class, it uses identity equality and the toString inherited from Any.
     */
    class MkNoRuleToMakeTarget(
        @NonNls override val message: String,
        @NonNls val target: String,
    ) : MkProjectModelLexResult(),
        MkAnalysisMessageAware<MkWarningMessage, NoRuleToMakeTarget>,
        MkWarningMessage {
        override fun toAnalysisMessage(): NoRuleToMakeTarget = NoRuleToMakeTarget(message, target)
    }

    data class MkLexerWarning(
        @Nls override val message: String,
    ) : MkProjectModelLexResult(),
        MkAnalysisMessageAware<MkWarningMessage, AnalysisWarningMessage>,
        MkWarningMessage {
        override fun toAnalysisMessage(): AnalysisWarningMessage = AnalysisWarningMessage(message)

        /**
         * The name is hard-coded here rather than taken from javaClass.simpleName.
         */
        override fun toString() = "MkLexerWarning(message=$message)"
    }

    data class MkCompilationCommand(
        val args: List<MkParsedArg>,
    ) : MkProjectModelLexResult() {
        /**
         * The args are kept parsed, and rawCommand rebuilds the command text only for display.
         */
        override fun toString() = "${javaClass.simpleName}(command='${args.rawCommand}')"
    }

    /**
     * This single data-free instance stands for every command that is not a compilation command.
     */
    object OtherCommand : MkProjectModelLexResult() {
        override fun toString(): String = javaClass.simpleName
    }
}
