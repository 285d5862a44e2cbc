/*
 * Runs make with --print-data-base and --question for one target (.DEFAULT when none is given) and
 * sorts each printed line into variables, explicit targets, implicit targets or leftovers.
 * readTargets builds the switches from the flags and feeds stdout and stderr to a LineSorter,
 * which also judges the exit code. It then calls finish, which hands the de-duplicated, sorted
 * targets to the result and reports leftovers. Stdout state is plain fields; the two stderr flags
 * are volatile because onExitCode reads them and stderr may come on another thread.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.providers

import com.jetbrains.cidr.cpp.makefile.project.resolver.MkMakeExitCode
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakeInput
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakeTargetInternal
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakefileContentReader
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakefileTargetProvider
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetExtractionErrorHandler
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetExtractionFlags
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetReadResult
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.H_WHITESPACE
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_ASSIGNMENT_PATTERN
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_AUTOMATIC_VARIABLE_PATTERN
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_COMMENT_PATTERN
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_CONDITIONAL_PATTERN
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_DEFINE_BEGIN
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_DEFINE_END
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_IGNORED_STDERR_LINES
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_IGNORED_STDOUT_LINES
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_IMPLICIT_TARGET_PATTERN
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_RECIPE_PATTERN
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_TARGET_PATTERN
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_TARGET_SPECIFIC_VARIABLE_PATTERN
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.internal.MkDefaultTargetReadResult
import com.jetbrains.cidr.cpp.makefile.tool.MakeSwitchBuilder

/*
    Reads the targets of a makefile out of make's data base
    (`make --print-data-base --question`), as the content reader
    delivers it. The lines of a plain makefile sort the same way.
 */
class MkDefaultMakefileTargetProvider(private val contentReader: MkMakefileContentReader) : MkMakefileTargetProvider {
  companion object {
    /**
     * Used when flags.makeTarget is null; the chosen name is also formatted into the
     * ignored-stderr pattern.
     */
    private const val DEFAULT_MAKE_TARGET = ".DEFAULT"

    /** `--question`: the target is not up to date. */
    private const val MAKE_NOT_UP_TO_DATE = 1

    /**
     * Prerequisites of a rule with this name are recorded as phony; the name itself is filtered
     * out as a special target.
     */
    private const val PHONY = ".PHONY"
    /**
     * A rule-like line right after this comment is skipped.
     */
    private const val NOT_A_TARGET = "# Not a target:"
    /**
     * A variable printed right after this comment is dropped unless includeBuiltinVariables is
     * set.
     */
    private const val BUILTIN_VARIABLE_ORIGIN = "# default"
    /**
     * After this header, rule-like lines are skipped until another section header matches.
     */
    private const val PATTERN_VARIABLES_SECTION = "# Pattern-specific Variable Values"

    /**
     * Seeing this header turns on the leftover-line report in finish.
     */
    private val DATA_BASE_HEADER = "^# Make data base, printed on .*$".toRegex()
    /**
     * Matches headers such as "# Pattern-specific Variable Values": a capitalized first word, then
     * words of letters, digits, _ or -.
     */
    private val DATA_BASE_SECTION = "^# [A-Z][\\w-]*(?: [\\w-]+)*$".toRegex()
    private val VPATH_DIRECTIVE = "^vpath(?:\\h.*)?$".toRegex()
    /**
     * Matches .PHONY or .SUFFIXES (a dot, then two or more capitals or underscores) but not ".o";
     * such names are never listed.
     */
    private val SPECIAL_TARGET = "^\\.[A-Z_]{2,}$".toRegex()
  }

  override fun readTargets(
    input: MkMakeInput,
    flags: MkTargetExtractionFlags,
    errorHandler: MkTargetExtractionErrorHandler
  ): MkTargetReadResult {
    val makeTarget = flags.makeTarget ?: DEFAULT_MAKE_TARGET
    val makeArgs = MakeSwitchBuilder.getInstance().withPrintDataBase().withQuestion()
    if (!flags.includeBuiltinRules) {
      makeArgs.withNoBuiltinRules()
    }
    if (!flags.includeBuiltinVariables) {
      makeArgs.withNoBuiltinVariables()
    }
    makeArgs.withSwitches(flags.explicitMakeArgs).withTarget(makeTarget)

    val result = MkDefaultTargetReadResult()
    val sorter = LineSorter(flags, makeTarget, result, errorHandler)
    contentReader.read(
      input,
      makeArgs,
      onStandardOutput = { _, line -> sorter.onStdout(line) },
      onStandardError = { _, line -> sorter.onStderr(line) },
      onExitCode = sorter::onExitCode,
      errorHandler = result
    )
    // Runs after read returns, so targets are added once, in sorted order, and leftovers are
    // reported once.
    sorter.finish()
    return result
  }

  private class LineSorter(
    private val flags: MkTargetExtractionFlags,
    makeTarget: String,
    private val result: MkDefaultTargetReadResult,
    private val errorHandler: MkTargetExtractionErrorHandler
  ) {
    /**
     * Stderr lines about the make target itself, which the exit-code check may excuse.
     */
    private val ignoredStderr = MAKE_IGNORED_STDERR_LINES.format(makeTarget).toRegex()

    // Standard output (one thread):
    private val targets = linkedSetOf<String>()
    /**
     * Sets drop duplicates from repeated rules or recipe lines; finish sorts them, so insertion
     * order never reaches the result.
     */
    private val implicitTargets = linkedSetOf<String>()
    private val phonyTargets = hashSetOf<String>()
    private val unsortedLines = mutableListOf<String>()
    /**
     * Names from the last implicit rule header. A recipe line that follows adds them, so `%.o:`
     * with a recipe counts; a blank, conditional or any sorted line clears them. Comment lines
     * keep them.
     */
    private var pendingImplicitTargets = emptyList<String>()
    private var previousLine = ""
    private var inDefine = false
    private var inPatternVariables = false
    private var isDataBase = false

    // Standard error (maybe another thread):
    @Volatile private var sawIgnoredStderr = false
    @Volatile private var sawUnexpectedStderr = false

    fun onStdout(line: String) {
      // Set before the when, so every line, even a skipped one, is the previous line for the next
      // call.
      val previous = previousLine
      previousLine = line
      when {
        // Checked first, so lines of a define body are never taken as recipes, rules or
        // assignments.
        inDefine -> inDefine = !MAKE_DEFINE_END.matches(line)
        // Each recipe line adds the pending names again; the set keeps one copy.
        MAKE_RECIPE_PATTERN.matches(line) -> implicitTargets += pendingImplicitTargets
        MAKE_COMMENT_PATTERN.matches(line) -> onComment(line)
        line.isBlank() || MAKE_CONDITIONAL_PATTERN.matches(line) -> pendingImplicitTargets = emptyList()
        MAKE_DEFINE_BEGIN.matches(line) -> inDefine = true
        // make prints the files it only knows of, and the headers of pattern-specific variables, like rules.
        previous == NOT_A_TARGET || inPatternVariables -> Unit
        // These lines look like rules but are dropped.
        MAKE_TARGET_SPECIFIC_VARIABLE_PATTERN.matches(line) || MAKE_AUTOMATIC_VARIABLE_PATTERN.matches(line) -> Unit
        else -> sort(line, previous)
      }
    }

    private fun onComment(line: String) {
      if (DATA_BASE_HEADER.matches(line)) {
        isDataBase = true
      }
      else if (DATA_BASE_SECTION.matches(line)) {
        // Any other section header clears the flag, so skipping pattern variables ends at the next
        // section.
        inPatternVariables = line == PATTERN_VARIABLES_SECTION
      }
    }

    private fun sort(line: String, previous: String) {
      pendingImplicitTargets = emptyList()
      MAKE_ASSIGNMENT_PATTERN.matchEntire(line)?.let { match ->
        if (flags.includeBuiltinVariables || previous != BUILTIN_VARIABLE_ORIGIN) {
          result.addVariable(match.groupValues[1], match.groupValues[2])
        }
        return
      }
      MAKE_IMPLICIT_TARGET_PATTERN.matchEntire(line)?.let { match ->
        val names = names(match.groupValues[1])
        // For `.PHONY: all clean`, group 1 gives [.PHONY] and group 2 gives "all clean", so all
        // and clean become phony.
        if (PHONY in names) {
          phonyTargets += names(match.groupValues[2])
        }
        // make prints empty rules (e.g. `%.c:` for each of the `.SUFFIXES`): one with no recipe isn't listed.
        pendingImplicitTargets = names.filterNot(SPECIAL_TARGET::matches)
        // With prerequisites the header is listed at once; without them it waits in
        // pendingImplicitTargets for a recipe line.
        if (match.groupValues[2].isNotBlank()) {
          implicitTargets += pendingImplicitTargets
        }
        return
      }
      MAKE_TARGET_PATTERN.matchEntire(line)?.let { match ->
        targets += names(match.groupValues[1]).filterNot(SPECIAL_TARGET::matches)
        return
      }
      // Lines that match nothing are kept but reported only if the data base header was seen.
      if (!VPATH_DIRECTIVE.matches(line) && !MAKE_IGNORED_STDOUT_LINES.matches(line)) {
        unsortedLines += line
      }
    }

    // `&` marks grouped targets (`a b &: c`) in a plain makefile.
    private fun names(text: String): List<String> = text.split(H_WHITESPACE).filter { name ->
      name.isNotEmpty() && name != "&" && (flags.includeTargetsWithSlashes || '/' !in name)
    }

    fun onStderr(line: String) {
      if (ignoredStderr.matches(line)) {
        sawIgnoredStderr = true
      }
      else {
        sawUnexpectedStderr = true
        errorHandler.onUnexpectedStderr(result, line)
      }
    }

    fun onExitCode(exitCode: Int) {
      // Exit 1 is the --question answer "not up to date", so it is accepted. For MAKE_ERROR, the
      // ignored message or a stderr with no unexpected line excuses it. A single unexpected stderr
      // line with no ignored one gives an unexpected-exit-code report on top of the stderr report.
      val expected = when (exitCode) {
        MkMakeExitCode.MAKE_SUCCESS.value, MAKE_NOT_UP_TO_DATE -> true
        // Make stops with an error after printing its data base when it has no rule for the make target.
        MkMakeExitCode.MAKE_ERROR.value -> sawIgnoredStderr || !sawUnexpectedStderr
        else -> false
      }
      if (!expected) {
        errorHandler.onUnexpectedExitCode(result, exitCode)
      }
    }

    fun finish() {
      // A target is phony only if a .PHONY rule anywhere in the output named it; implicit targets
      // below are never phony.
      targets.sorted().forEach { name -> result.addTarget(MkMakeTargetInternal(name, name in phonyTargets)) }
      implicitTargets.sorted().forEach { name -> result.addImplicitTarget(MkMakeTargetInternal(name, false)) }
      // Every line of make's data base sorts; any other line (e.g. `$(info)` text) was unexpected.
      if (isDataBase) {
        unsortedLines.forEach { line -> errorHandler.onUnexpectedStdout(result, line) }
      }
    }
  }
}
