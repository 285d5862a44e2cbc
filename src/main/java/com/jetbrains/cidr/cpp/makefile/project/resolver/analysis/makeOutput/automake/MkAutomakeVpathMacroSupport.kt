package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.automake

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.cidr.cpp.makefile.io.MkPathMapper
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessor
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult
import com.jetbrains.cidr.cpp.makefile.util.command.MkCommandTerminatorType
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArgsEx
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

  private val singleThreadScope =
      MkSingleThreadScope(javaClass.simpleName, "preprocess", MkAutomakeVpathMacroSupportSingleThreadScopeClosure2)

  internal var relativeSourceFile: MkParsedArg? = null
  internal var sourceDirectory: MkParsedArg? = null

  override fun preprocess(
      input: MkCommandLinePreprocessorResult,
      directoryStack: List<MkParsedArg>,
  ): Sequence<MkCommandLinePreprocessorResult> =
      singleThreadScope.ensureSingleThread {
        sequence {
          with(MkAutomakeVpathMacroSupportPreprocessInlinedEnsureSingleThreadLambda1(
              this@MkAutomakeVpathMacroSupport,
              input,
              directoryStack,
          )) { invoke() }
        }
      }

  internal suspend fun SequenceScope<MkCommandLinePreprocessorResult>.yieldAndResetState(
      result: MkCommandLinePreprocessorResult,
      yieldSubshellCommands: Boolean = true,
  ) {
    val relativeSourceFile0 = relativeSourceFile
    relativeSourceFile = null

    val sourceDirectory0 = sourceDirectory
    sourceDirectory = null

    if (!yieldSubshellCommands) {
      yield(result)
      return
    }

    // Re-emit the subshell commands that were folded into the current state
    if (relativeSourceFile0 != null) {
      yield(
          MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedRegularCommand(
              args(arrayOf(arg("test"), arg("-f"), relativeSourceFile0))
          )
      )
    }

    if (sourceDirectory0 != null) {
      yield(
          MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedRegularCommand(
              args(arrayOf(arg("echo"), sourceDirectory0))
          )
      )
    }

    yield(result)
  }

  internal companion object {
    internal val LOGGER = Logger.getInstance(MkAutomakeVpathMacroSupport::class.java)
    fun MkParsedArgsEx.isVpathMacroTestMinusF() =
        startTerminator == MkCommandTerminatorType.SUBSHELL_START &&
            endTerminator == MkCommandTerminatorType.DOUBLE_PIPE &&
            size == 3 &&
            this[0].value == "test" &&
            this[1].value == "-f"

    internal val List<MkParsedArg>.relativeSourceFile
      get() = this[2]

    fun MkParsedArgsEx.isVpathMacroEchoPath() =
        startTerminator == MkCommandTerminatorType.DOUBLE_PIPE &&
            endTerminator == MkCommandTerminatorType.SUBSHELL_END &&
            size == 2 &&
            this[0].value == "echo"

    internal val List<MkParsedArg>.sourceDirectory
      get() = this[1]

    @NonNls private const val CURRENT_DIRECTORY = "./"
    internal val MkParsedArg.isCurrentDirectory
      get() = value == CURRENT_DIRECTORY

    internal fun arg(@Language("sh") arg: String) = MkParsedArg(arg)

    private fun args(args: Array<MkParsedArg>) =
        MkParsedArgsEx(listOf(*args), MkCommandTerminatorType.OTHER, MkCommandTerminatorType.OTHER)
  }
}
