/*
 * Rewrites make-output command lines that invoke libtool, either directly or as a shell running a
 * libtool script, into the command libtool wraps, and passes every other input through unchanged.
 * preprocess forwards only preprocessed commands to preprocessImpl, which finds where libtool's
 * own arguments begin and adds a compile mode for the doltcompile shortcut.
 * processLibtoolArguments then separates libtool options from the wrapped command and yields any
 * warnings before the rebuilt command. The four is* helpers turn an argument into a path through
 * the injected path factory and treat a string that cannot be parsed as a path as a non-match.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.compilerWrappers

import com.jetbrains.cidr.cpp.io.CPPPathFactory
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessor
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult
import com.jetbrains.cidr.cpp.makefile.util.command.MkCommandTerminatorType
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArgsEx
import com.jetbrains.cidr.cpp.makefile.util.command.rawCommand
import java.nio.file.InvalidPathException
import kotlin.sequences.Sequence
import kotlin.sequences.SequenceScope
import kotlin.sequences.sequence

class MkLibtoolSupport(
  private val pathFactory: CPPPathFactory
) : MkCommandLinePreprocessor {

  /**
   * Warnings and any other non-command results are yielded as they are, so earlier preprocessors'
   * output is kept.
   */
  override fun preprocess(input: MkCommandLinePreprocessorResult,
                          directoryStack: List<MkParsedArg>): Sequence<MkCommandLinePreprocessorResult> =
    sequence {
      if (input is MkCommandLinePreprocessorResult.MkPreprocessedCommand) {
        yieldAll(preprocessImpl(input))
      }
      else yield(input)
    }

  private fun preprocessImpl(input: MkCommandLinePreprocessorResult.MkPreprocessedCommand): Sequence<MkCommandLinePreprocessorResult> {
    val args = input.args
    return sequence {
      if (isLibtoolInvocation(args)) {
        // Here args[0] is the libtool program itself. For "libtool --mode=compile gcc -c a.c" the
        // libtool arguments are therefore ["--mode=compile", "gcc", "-c", "a.c"].
        val firstIndexOfLibtoolArgs = 1

        // The doltcompile shortcut implies compile mode without stating it, so an explicit
        // "--mode=compile" is put in front of the arguments.
        val libtoolArguments =
          if (isDoltcompile(args[firstIndexOfLibtoolArgs - 1])) {
            // shortcut version
            listOf(MkParsedArg("--mode=compile"), *args.subList(firstIndexOfLibtoolArgs, args.size).toTypedArray())
          }
          else args.subList(firstIndexOfLibtoolArgs, args.size)

        // The original line's start and end terminators are carried over to the command built from
        // the wrapped arguments.
        processLibtoolArguments(libtoolArguments, args.startTerminator, args.endTerminator)
      }
      else if (isLibtoolScriptInvocation(args)) {
        // Here args[0] is the shell and args[1] is the script, so libtool's arguments start at
        // index 2, and the doltcompile check looks at the script.
        val firstIndexOfLibtoolArgs = 2

        val libtoolArguments =
          if (isDoltcompile(args[firstIndexOfLibtoolArgs - 1])) {
            // shortcut version
            listOf(MkParsedArg("--mode=compile"), *args.subList(firstIndexOfLibtoolArgs, args.size).toTypedArray())
          }
          else args.subList(firstIndexOfLibtoolArgs, args.size)

        processLibtoolArguments(libtoolArguments, args.startTerminator, args.endTerminator)
      }
      else yield(input)
    }
  }

  /**
   * Scans argv once. Dashed arguments that come before the first non-option argument are libtool
   * options. That first non-option argument and everything after it form the wrapped command line.
   * --mode, --tag, -W and --warnings set an expecting flag, so the next argument is taken as their
   * value whatever it looks like.
   */
  private suspend fun SequenceScope<MkCommandLinePreprocessorResult>.processLibtoolArguments(
    argv: List<MkParsedArg>,
    startTerminator: MkCommandTerminatorType,
    endTerminator: MkCommandTerminatorType,
  ) {
    val libtoolOptions = mutableListOf<MkParsedArg>()
    val cmdLine = mutableListOf<MkParsedArg>()

    // Once set, this flag never resets, so later dashed arguments such as "-c" go to the wrapped
    // command and are not treated as libtool options.
    var libtoolArgumentsSeen = false

    var libtoolMode: String? = null
    var libtoolTag: String? = null
    var libtoolWarningCategory: String? = null

    var expectingLibtoolModeValue = false
    var expectingLibtoolTagValue = false
    var expectingLibtoolWarningCategoryValue = false

    argv.forEachIndexed { argIndex, arg ->
      if (expectingLibtoolModeValue) {
        // An argument consumed as a value is neither a libtool option nor part of the wrapped
        // command.
        libtoolMode = arg.value
        expectingLibtoolModeValue = false
      }
      else if (expectingLibtoolTagValue) {
        libtoolTag = arg.value
        expectingLibtoolTagValue = false
      }
      else if (expectingLibtoolWarningCategoryValue) {
        libtoolWarningCategory = arg.value
        expectingLibtoolWarningCategoryValue = false
      }
      else if (arg.isCommandLineOption() && !libtoolArgumentsSeen) {
        libtoolOptions += arg

        if (arg.value.isLibtoolMode()) {
          libtoolMode = arg.value.getLibtoolMode()
        }
        if (arg.value == "--finish") {
          // "--finish" acts as a mode alias, and finish mode later produces no command.
          libtoolMode = "finish"
        }
        if (arg.value == "--mode") {
          expectingLibtoolModeValue = true
        }

        if (arg.value.isLibtoolTag()) {
          libtoolTag = arg.value.getLibtoolTag()
        }
        if (arg.value == "--tag") {
          expectingLibtoolTagValue = true
        }

        if (arg.value.isLibtoolWarningCategory()) {
          libtoolWarningCategory = arg.value.getLibtoolWarningCategory()
        }
        if (arg.value in arrayOf("-W", "--warnings")) {
          expectingLibtoolWarningCategoryValue = true
        }
      }
      else if (argIndex == 0 && arg.value.isKnownLibtoolModeOrUniqueAbbreviation()) {
        libtoolMode = arg.value.getLibtoolMode()
      }
      else {
        if (!libtoolArgumentsSeen) {
          // The argument that sets the flag is itself added to cmdLine just below, because the
          // flag is checked after this branch.
          libtoolArgumentsSeen = true
        }
      }

      // All libtool arguments except for an explicit --end-of-options separator are passed to the corresponding command
      if (libtoolArgumentsSeen && !arg.isEndOfOptions()) {
        cmdLine += arg
      }
    }

    // Options are checked only after the scan, so all unknown options are reported together in a
    // single warning that also shows the full argv.
    val unknownOptions = libtoolOptions.asSequence()
      .filterNot { arg -> arg.value.isKnownLibtoolOption() }
      .toList()
    if (unknownOptions.isNotEmpty()) {
      val warning = MkCommandLinePreprocessorResult.MkCommandLinePreprocessorWarning(
        MakefileBundle.message(
          "makefile.libtool.unknown.options",
          unknownOptions.rawCommand,
          argv.rawCommand
        )
      )
      yield(warning)
    }

    // An empty argv gives no warning. Options that are all modeless (display-only queries) also
    // give none, as long as there is no wrapped command.
    if (libtoolMode == null &&
        (cmdLine.isNotEmpty() ||
         // skip checking for the mode if command's purpose is to display info
         // (see MkLibtoolUtils.LIBTOOL_MODELESS_OPTIONS)
         libtoolOptions.isNotEmpty() && libtoolOptions.none { LIBTOOL_MODELESS_OPTIONS.contains(it.value) })) {
      val warning = MkCommandLinePreprocessorResult.MkCommandLinePreprocessorWarning(
        MakefileBundle.message("makefile.libtool.mode.not.set", argv.rawCommand)
      )
      yield(warning)
    }
    // A mode given as "--mode=foo" is kept even if it is unknown. It produces a warning here and
    // then falls into the regular-command branch below.
    if (libtoolMode != null && !libtoolMode.isKnownLibtoolMode()) {
      val warning = MkCommandLinePreprocessorResult.MkCommandLinePreprocessorWarning(
        MakefileBundle.message("makefile.libtool.unknown.mode", libtoolMode, argv.rawCommand)
      )
      yield(warning)
    }
    if (libtoolTag != null && !libtoolTag.isKnownLibtoolTag()) {
      val warning = MkCommandLinePreprocessorResult.MkCommandLinePreprocessorWarning(
        MakefileBundle.message("makefile.libtool.unknown.tag", libtoolTag, argv.rawCommand)
      )
      yield(warning)
    }
    if (libtoolWarningCategory != null && !libtoolWarningCategory.isKnownLibtoolWarningCategory()) {
      val warning = MkCommandLinePreprocessorResult.MkCommandLinePreprocessorWarning(
        MakefileBundle.message("makefile.libtool.unknown.warning.category", libtoolWarningCategory, argv.rawCommand)
      )
      yield(warning)
    }

    // All warnings are yielded before this point, so a libtool line made only of options produces
    // warnings and no command.
    if (cmdLine.isEmpty()) return
    val commandArgs = MkParsedArgsEx(cmdLine, startTerminator, endTerminator)
    // Finish mode yields nothing, and link mode yields a link command. Compile mode yields an
    // assembly compilation only when the tag is ASM and an ordinary compilation otherwise. A null
    // or any other mode yields a regular command.
    when (libtoolMode) {
      "finish" -> Unit
      "link" -> {
        val command = MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedLinkCommand(
          args = commandArgs,
        )
        yield(command)
      }
      "compile" -> when (libtoolTag) {
        "ASM" -> {
          val command = MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedAsmCompilationCommand(
            args = commandArgs,
          )
          yield(command)
        }
        else -> {
          val command = MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedCompilationCommand(
            args = commandArgs,
          )
          yield(command)
        }
      }
      else -> {
        val command = MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedRegularCommand(
          args = commandArgs,
        )
        yield(command)
      }
    }
  }

  private fun isLibtoolInvocation(args: List<MkParsedArg>): Boolean =
    args.isNotEmpty() && isLibtool(args[0])

  private fun isLibtoolScriptInvocation(args: List<MkParsedArg>): Boolean =
    args.size >= 2 &&
      isKnownShell(args[0]) &&
      isLibtoolScript(args[1])

  private fun isKnownShell(shell: MkParsedArg): Boolean {
    val path = try {
      pathFactory.getPath(shell.value)
    }
    catch (e: InvalidPathException) {
      null
    }
    // Failing to build a path, shown by InvalidPathException, gives false, so an odd argument
    // string makes the line a non-libtool command and does not throw. The three helpers below
    // follow the same pattern.
    return path?.let { it.isKnownShell() } ?: false
  }

  private fun isLibtoolScript(script: MkParsedArg): Boolean {
    val path = try {
      pathFactory.getPath(script.value)
    }
    catch (e: InvalidPathException) {
      null
    }
    return path?.let { it.isLibtoolScript() } ?: false
  }

  private fun isLibtool(name: MkParsedArg): Boolean {
    val path = try {
      pathFactory.getPath(name.value)
    }
    catch (e: InvalidPathException) {
      null
    }
    return path?.let { it.isLibtool() } ?: false
  }

  private fun isDoltcompile(name: MkParsedArg): Boolean {
    val path = try {
      pathFactory.getPath(name.value)
    }
    catch (e: InvalidPathException) {
      null
    }
    return path?.let { it.isDoltcompile() } ?: false
  }
}
