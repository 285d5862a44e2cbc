/*
 * Recognises the Automake VPATH idiom in a stream of preprocessed make commands, where a `test -f
 * FILE ||` subshell and an `|| echo DIR` subshell choose between a local file and one under the
 * source directory. preprocess wraps each input in a VpathMacroCommandPreprocessor. It stores the
 * test and echo arguments in the support object's two mutable fields instead of emitting them.
 * When a later command ends with the tested argument, it checks whether that file exists locally
 * and, if not, prepends the directory to it. Any other input flushes the stored state through
 * yieldAndResetState, which re-emits the withheld commands first, so inputs must be processed in
 * order.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.automake

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.io.MkPathMapper
import com.jetbrains.cidr.cpp.makefile.io.isRegularFile
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessor
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult.MkCommandLinePreprocessorWarning
import com.jetbrains.cidr.cpp.makefile.util.command.MkCommandTerminatorType
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArgsEx
import com.jetbrains.cidr.cpp.makefile.util.command.transformLast
import com.jetbrains.cidr.cpp.makefile.util.concurrent.MkSingleThreadScope

import java.nio.file.Path

import javax.annotation.concurrent.NotThreadSafe

import org.intellij.lang.annotations.Language
import org.jetbrains.annotations.NonNls

/**
 * This processor works with commands looking like this:
 * <pre class="code">`
 * out_file="$(test -f "$(relative_source_file)" || echo "$(source_directory)/")bla-bla-and/or/bla-bla"
 * `</pre>
 *
 * It's a part of support for Automake VPATH directive.
 */
@NotThreadSafe
internal class MkAutomakeVpathMacroSupport(
    internal val localProjectDirectory: Path,
    pathMapper: MkPathMapper,
) : MkCommandLinePreprocessor, MkPathMapper by pathMapper {

  /**
   * The callback logs at error level whatever message the single-thread guard reports.
   */
  private val singleThreadScope =
      MkSingleThreadScope(javaClass.simpleName, "preprocess") { message ->
        LOGGER.error(message, null as Throwable?)
      }

  /**
   * Argument of a withheld `test -f` command. sourceDirectory is only set while this is non-null,
   * and both are cleared together in yieldAndResetState.
   */
  internal var relativeSourceFile: MkParsedArg? = null
  internal var sourceDirectory: MkParsedArg? = null

  /**
   * The returned sequence is lazy, so the fields change only as it is iterated. A folded test or
   * echo command yields nothing.
   */
  override fun preprocess(
      input: MkCommandLinePreprocessorResult,
      directoryStack: List<MkParsedArg>,
  ): Sequence<MkCommandLinePreprocessorResult> =
      singleThreadScope.ensureSingleThread {
        sequence {
          with(VpathMacroCommandPreprocessor(
              this@MkAutomakeVpathMacroSupport,
              input,
              directoryStack,
          )) { invoke() }
        }
      }

  /**
   * Both fields are cleared before any yield, so the state is already empty if the consumer stops
   * after a suspension. With yieldSubshellCommands false, the stored commands are dropped because
   * the rewrite has used them. Otherwise they come back as plain commands ahead of result.
   */
  internal suspend fun SequenceScope<MkCommandLinePreprocessorResult>.yieldAndResetState(
      result: MkCommandLinePreprocessorResult,
      yieldSubshellCommands: Boolean = true,
  ) {
    val previousRelativeSourceFile = relativeSourceFile
    relativeSourceFile = null

    val previousSourceDirectory = sourceDirectory
    sourceDirectory = null

    if (!yieldSubshellCommands) {
      yield(result)
      return
    }

    // Re-emit the subshell commands that were folded into the current state
    if (previousRelativeSourceFile != null) {
      yield(
          MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedRegularCommand(
              args(arrayOf(arg("test"), arg("-f"), previousRelativeSourceFile))
          )
      )
    }

    if (previousSourceDirectory != null) {
      yield(
          MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedRegularCommand(
              args(arrayOf(arg("echo"), previousSourceDirectory))
          )
      )
    }

    yield(result)
  }

  internal companion object {
    internal val LOGGER = Logger.getInstance(MkAutomakeVpathMacroSupport::class.java)
    /**
     * Matches exactly three arguments opened by a subshell and closed by ||, e.g. [test, -f,
     * foo.c] from `$(test -f "foo.c" ||`.
     */
    fun MkParsedArgsEx.isVpathMacroTestMinusF() =
        startTerminator == MkCommandTerminatorType.SUBSHELL_START &&
            endTerminator == MkCommandTerminatorType.DOUBLE_PIPE &&
            size == 3 &&
            this[0].value == "test" &&
            this[1].value == "-f"

    /**
     * Indexing is only valid after isVpathMacroTestMinusF has confirmed the size.
     */
    internal val List<MkParsedArg>.relativeSourceFile
      get() = this[2]

    /**
     * Matches exactly two arguments between || and the subshell end, e.g. [echo, ../src/].
     */
    fun MkParsedArgsEx.isVpathMacroEchoPath() =
        startTerminator == MkCommandTerminatorType.DOUBLE_PIPE &&
            endTerminator == MkCommandTerminatorType.SUBSHELL_END &&
            size == 2 &&
            this[0].value == "echo"

    internal val List<MkParsedArg>.sourceDirectory
      get() = this[1]

    @NonNls private const val CURRENT_DIRECTORY = "./"
    /**
     * This is an exact string match, so a directory written as "." does not count.
     */
    internal val MkParsedArg.isCurrentDirectory
      get() = value == CURRENT_DIRECTORY

    /**
     * Wraps a literal as an argument; the annotation marks the text as shell.
     */
    internal fun arg(@Language("sh") arg: String) = MkParsedArg(arg)

    /**
     * Built commands carry OTHER terminators at both ends, so they never match the two subshell
     * patterns.
     */
    private fun args(args: Array<MkParsedArg>) =
        MkParsedArgsEx(listOf(*args), MkCommandTerminatorType.OTHER, MkCommandTerminatorType.OTHER)
  }
}

/**
 * Folds the VPATH macro subshell commands into the state of [support] and rewrites the command that uses them.
 */
private class VpathMacroCommandPreprocessor(
  private val support: MkAutomakeVpathMacroSupport,
  private val input: MkCommandLinePreprocessorResult,
  private val directoryStack: List<MkParsedArg>,
) {

  // Restricted suspending calls need the sequence scope as the receiver
  internal suspend fun SequenceScope<MkCommandLinePreprocessorResult>.invoke() {
    // Non-command results, such as warnings, flush any pending state and pass through.
    if (input !is MkCommandLinePreprocessorResult.MkPreprocessedCommand) {
      with(support) { yieldAndResetState(input) }
      return
    }
    val args = input.args
    // The test command is withheld, overwriting any stored argument.
    if (with(MkAutomakeVpathMacroSupport) { args.isVpathMacroTestMinusF() }) {
      support.relativeSourceFile = with(MkAutomakeVpathMacroSupport) { args.relativeSourceFile }
      return
    }
    if (with(MkAutomakeVpathMacroSupport) { args.isVpathMacroEchoPath() }) {
      // An echo without a preceding test is not part of the idiom and passes through unchanged.
      if (support.relativeSourceFile != null) {
        support.sourceDirectory = with(MkAutomakeVpathMacroSupport) { args.sourceDirectory }
        return
      } else {
        with(support) { yieldAndResetState(input) }
        return
      }
    }

    val sourceDirectory = support.sourceDirectory
    val relativeSourceFile = support.relativeSourceFile
    // The target command must end with exactly the tested argument, compared as MkParsedArg.
    if (
      sourceDirectory != null && relativeSourceFile != null &&
      args.last() == relativeSourceFile
    ) {
      // The stored test and echo commands are discarded here too, as on the rewrite path.
      if (with(MkAutomakeVpathMacroSupport) { sourceDirectory.isCurrentDirectory }) {
        // Source directory is the current directory, no preprocessing is required
        with(support) { yieldAndResetState(input, false) }
        return
      }

      val errors = mutableListOf<String>()
      val localCurrentDirectory =
        run {
          // The head of the directory stack is taken as the current directory. An empty stack or a
          // failed mapping falls back to the project directory.
          val currentDirectory = directoryStack.firstOrNull()
          if (currentDirectory == null) return@run support.localProjectDirectory
          // A relative head is only logged; it is still mapped and used.
          if (!with(support) { currentDirectory.isAbsolute }) {
            MkAutomakeVpathMacroSupport.LOGGER.warn(
              "automake: the head of the directory stack: \"$currentDirectory\" is not an absolute path"
            )
          }
          with(support) { currentDirectory.toLocalPath() } ?: support.localProjectDirectory
        }

      if (MkAutomakeVpathMacroSupport.LOGGER.isDebugEnabled) {
        MkAutomakeVpathMacroSupport.LOGGER.debug("automake: current directory is \"$localCurrentDirectory\" (local)")
      }

      // A conversion failure adds a warning and gives null, so overlayExists is false and the
      // command is rewritten.
      val localOverlayFile = with(support) {
        relativeSourceFile.toLocalPath { message ->
          errors +=
            MakefileBundle.message(
              "environment.to.local.conversion.failure",
              relativeSourceFile,
              localCurrentDirectory,
              message,
            )
        }
      }
        ?.let { localCurrentDirectory.resolve(it) }
      val overlayExists = localOverlayFile != null && localOverlayFile.isRegularFile()
      if (MkAutomakeVpathMacroSupport.LOGGER.isDebugEnabled) {
        MkAutomakeVpathMacroSupport.LOGGER.debug("automake: overlay file is \"$localOverlayFile\" (local, exists: $overlayExists)")
      }

      // This is computed only for logging and does not affect what is emitted.
      if (MkAutomakeVpathMacroSupport.LOGGER.isDebugEnabled) {
        val localSourceFile = with(support) { sourceDirectory.resolve(relativeSourceFile).toLocalPath() }
          ?.let { localCurrentDirectory.resolve(it).normalize() }
        MkAutomakeVpathMacroSupport.LOGGER.debug(
          "automake: source file is \"$localSourceFile\" (local, exists: ${localSourceFile?.let { it.isRegularFile() }})"
        )
      }

      // Conversion warnings are emitted before the command they concern.
      yieldAll(errors.asSequence().map(::MkCommandLinePreprocessorWarning))
      with(support) {
        // Example: with stored "foo.c" and "../src/", `cc -c foo.c` whose foo.c is not a regular
        // file under the current directory becomes `cc -c ../src/foo.c`. If the file exists, the
        // command is kept as is.
        yieldAndResetState(
          if (overlayExists) input
          // Prepends the source directory to the last argument
          else input.copy { it.transformLast { arg -> sourceDirectory + arg } },
          false,
        )
      }
      return
    }

    // Any other command ends the idiom: the withheld test and echo are re-emitted before it.
    with(support) { yieldAndResetState(input) }
  }
}
