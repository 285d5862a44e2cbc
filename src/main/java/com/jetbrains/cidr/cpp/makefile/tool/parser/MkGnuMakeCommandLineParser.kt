/*
 * Splits a tokenized GNU make command line into an ordered list of typed parts: dashes, short and
 * long switches with their values, a double-dash marker, and plain targets or variable
 * assignments. parse feeds a ParserState to parseToken repeatedly; parseToken looks at the token's
 * prefix and hands off to parseDoubleDash, parseLongSwitch or parseShortSwitch, and each step
 * returns a new state with at least one token fewer. All states in one parse share a single
 * mutable parts list, so parts pile up in order and the last state holds the whole result. A
 * companion table of switch descriptors, looked up by short and long name, decides which switches
 * take an argument and which kind each maps to.
 */
package com.jetbrains.cidr.cpp.makefile.tool.parser

import com.intellij.util.text.nullize
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg

/**
 * Holds no per-parse fields, so one instance can be reused; all per-call data lives in ParserState
 * and the lookup tables live in the companion object.
 */
class MkGnuMakeCommandLineParser : MkMakeCommandLineParser {

  /**
   * Descriptor for a command line switch.
   * [hasArgument] can be [true & true] or [true & false] for a switch that has an argument
   * Eg: -f Makefile || -f Makefile.4.0
   *
   * [hasArgument] can be [false & false] for switches with no args
   * Eg: -B
   */
  private data class SwitchDescriptor(
    val shortName: String?,
    val longName: String?,
    val hasArgument: Boolean,
    val isArgumentRequired: Boolean,
    val kind: MkMakeCommandLineSwitchPart.Kind
  )

  /**
   * [remainingTokens] hold the tokens that are yet to be parsed.
   * [parts] is a list of parts that have been parsed already.
   */
  private class ParserState(val remainingTokens: List<MkParsedArg>,
                            val parts: MutableList<MkMakeCommandLinePart>,
                            /**
                             * When [isEndOfSwitches] is true, no other tokens are considered to be commandline switches (including `--`)
                             */
                            val isEndOfSwitches: Boolean) {
    /**
     * Appends newParts to the parts list shared by every state of the parse, so the receiver sees
     * them too, then returns a view past the first drop tokens. A drop of 0 only appends parts.
     * drop must not exceed the remaining count, or subList throws.
     */
    fun newState(drop: Int = 1, newParts: List<MkMakeCommandLinePart>): ParserState {
      parts.addAll(newParts)
      return ParserState(remainingTokens.subList(drop, this.remainingTokens.size), this.parts, this.isEndOfSwitches)
    }

    /**
     * Same as newState, but the flag becomes true for good, since newState copies it into every
     * later state.
     */
    fun newEndOfSwitchesState(drop: Int = 1, newParts: List<MkMakeCommandLinePart>): ParserState {
      val newState = newState(drop, newParts)
      return ParserState(newState.remainingTokens, newState.parts, true)
    }
  }

  /**
   * [parse] tokens (starting from tokens[0]) into a [MkMakeCommandLine].
   * EG: -B -> [MkMakeCommandLineDashPart, MkMakeCommandLineShortSwitchPart("B")]
   * EG: -f Makefile.debug abc -> [MkMakeCommandLineDashPart, MkMakeCommandLineShortSwitchPart("f", "Makefile.debug"), MkMakeCommandLineTargetOrEnvPart("abc")]
   */
  override fun parse(tokens: List<MkParsedArg>): MkMakeCommandLine {
    // The parts list is presized to the token count; a single token can yield several parts, so
    // this is only a capacity hint.
    var currentState = ParserState(tokens, ArrayList(tokens.size), false)

    // Ends because every parseToken branch drops at least one token.
    while (currentState.remainingTokens.isNotEmpty()) {
      currentState = parseToken(currentState)
    }

    MakefileLog.LOG.debug("""GNUMakeCommandLineParser:
      |original command line: $tokens
      |parsed command line: ${currentState.parts}""".trimMargin())

    return MkMakeCommandLine(currentState.parts)
  }

  private fun parseToken(state: ParserState): ParserState {
    if (state.remainingTokens.isEmpty()) {
      // Unreachable from parse, whose loop checks for emptiness first; the assertion reports a
      // misuse, and the returned state ends any caller's loop.
      MakefileLog.LOG.assertTrue(state.remainingTokens.isNotEmpty())
      return ParserState(emptyList(), state.parts, false) // Reached end.
    }

    val currentToken = state.remainingTokens[0].toString()
    // If we encounter an empty token, just bail and don't parse it.
    if (currentToken.isEmpty()) {
      return state.newState(1, emptyList())
    }
    // If we start with a - and we aren't yet at the 'end of command-line switches' state,
    // try to parse it into a command line switch part
    if (currentToken.startsWith("-") && currentToken != "-" && !state.isEndOfSwitches) {
      return if (currentToken == "--") parseDoubleDash(state)
      else if (currentToken.startsWith("--")) parseLongSwitch(state)
      else parseShortSwitch(state)
    } else {
      // A 'normal' token (eg: target names, or environment variables)
      return state.newState(1, listOf(MkMakeCommandLineTargetOrEnvPart(currentToken)))
    }
  }

  /**
   * Worked cases: "--file=Makefile" gives name "file" and value "Makefile" and uses one token;
   * "--jobs=" gives a null value and still uses one token; "--foo" is not in the table and gets
   * Kind.UNKNOWN. trimStart removes every leading dash, so "---file" is also looked up as "file".
   */
  private fun parseLongSwitch(state: ParserState): ParserState {
    val currentToken = state.remainingTokens[0].toString()
    val watchFrom = currentToken.trimStart('-')
    val equalSignIndex = watchFrom.indexOf('=')
    val name = if (equalSignIndex < 0) watchFrom else watchFrom.substring(0 until equalSignIndex)
    val value = if (equalSignIndex < 0) null else watchFrom.substring(equalSignIndex + 1).nullize()
    val switch = longNamesToDescriptors[name]
    // The next token is taken as the value only when the argument is required, no '=' was given
    // and another token exists. "--file Makefile" uses two tokens and keeps both texts in the
    // part. Optional switches such as "--debug" never take the next token, and a trailing "--file"
    // keeps a null value.
    if (switch?.hasArgument == true && switch.isArgumentRequired && equalSignIndex < 0 && state.remainingTokens.size > 1) {
      val strValue = state.remainingTokens[1].toString()
      val part = MkMakeCommandLineLongSwitchPart(listOf(currentToken, strValue), switch.kind, strValue)
      return state.newState(2, listOf(part))
    }
    val part = MkMakeCommandLineLongSwitchPart(currentToken, (switch?.kind ?: MkMakeCommandLineSwitchPart.Kind.UNKNOWN), value)
    return state.newState(1, listOf(part))
  }

  /**
   * Each character of a short switch group (eg: -abwv) becomes its own [MkMakeCommandLineShortSwitchPart].
   * The first character that takes an argument consumes the rest of the token as its value;
   * if that value is empty and the argument is required, the next token is used instead.
   */
  private fun parseShortSwitch(state: ParserState): ParserState {
    // Pairs each switch letter with its table entry, which is null for unknown letters.
    data class CharDescriptor(val char: String, val descriptor: SwitchDescriptor?)

    val currentToken = state.remainingTokens[0].toString()
    val watchFrom = currentToken.trimStart('-')
    var firstValue: String? = null
    val builders = ArrayList<CharDescriptor>(watchFrom.length)

    // Stops at the first letter whose switch takes an argument, required or optional, and keeps
    // the rest of the token as its inline value. "-kj4" gives k, then j with value "4". In "-fB",
    // B is read as f's value, not as a switch.
    for ((i, c) in watchFrom.withIndex()) {
      val switch = shortNamesToDescriptors[c.toString()]
      builders += CharDescriptor(c.toString(), switch)
      if (switch?.hasArgument == true) {
        firstValue = watchFrom.substring(i + 1).nullize()
        break
      }
    }

    // Never empty: the token starts with one '-' but not "--", so at least one letter remains
    // after trimming.
    val lastDescriptor = builders.last()
    val lastPart: MkMakeCommandLineShortSwitchPart
    var skipNextToken = false
    // "-f Makefile" gives f with value "Makefile" and uses both tokens. "-O" is optional, so it
    // never takes the next token, and "-f" as the last token keeps a null value.
    if (lastDescriptor.descriptor?.hasArgument == true && lastDescriptor.descriptor.isArgumentRequired && firstValue == null && state.remainingTokens.size > 1) {
      val strValue = state.remainingTokens[1].toString()
      lastPart = MkMakeCommandLineShortSwitchPart(listOf(lastDescriptor.char, strValue), lastDescriptor.descriptor.kind, strValue)
      skipNextToken = true
    } else {
      // An inline value is joined back onto the letter for the part text, e.g. "-j4" gives text
      // "j4" and value "4".
      val text = if (firstValue == null) lastDescriptor.char else lastDescriptor.char + firstValue
      lastPart = MkMakeCommandLineShortSwitchPart(text, lastDescriptor.descriptor?.kind ?: MkMakeCommandLineSwitchPart.Kind.UNKNOWN, firstValue)
    }
    // Every letter before the last one is a flag without a value, even when its table entry says
    // it takes an argument, since only the last letter can reach the loop's break.
    val parts = builders.dropLast(1)
      .map { (char, descriptor) ->
        MkMakeCommandLineShortSwitchPart(char, descriptor?.kind ?: MkMakeCommandLineSwitchPart.Kind.UNKNOWN, null)
      }

    return state
      // A dash part first, then a [MkMakeCommandLineShortSwitchPart] for each character other than the last one,
      // and finally the last part, dropping the handled tokens.
      .newState(0, listOf(MkMakeCommandLineDashPart))
      .newState(0, parts)
      .newState(if (skipNextToken) 2 else 1, listOf(lastPart))
  }

  /**
   * After this state, every later token, including another "--", becomes a target or env part.
   */
  private fun parseDoubleDash(state: ParserState): ParserState {
    return state.newEndOfSwitchesState(1, listOf(MkMakeCommandLineDoubleDashPart))
  }

  companion object {
    /**
     * Entries without a kind get Kind.UNKNOWN and are still recognized, so they can take
     * arguments; aliases such as "makefile", "quiet", "dry-run" and "recon" map to the same kinds
     * as their main entries.
     */
    private val switches = listOf(
      noArgument(shortName = "B", longName = "always-make", kind = MkMakeCommandLineSwitchPart.Kind.ALWAYS_MAKE),
      noArgument(shortName = "k", longName = "keep-going", kind = MkMakeCommandLineSwitchPart.Kind.KEEP_GOING),
      noArgument(shortName = "n", longName = "just-print", kind = MkMakeCommandLineSwitchPart.Kind.JUST_PRINT),
      noArgument(shortName = "p", longName = "print-data-base", kind = MkMakeCommandLineSwitchPart.Kind.PRINT_DATA_BASE),
      noArgument(shortName = "q", longName = "question", kind = MkMakeCommandLineSwitchPart.Kind.QUESTION),
      noArgument(shortName = "r", longName = "no-builtin-rules", kind = MkMakeCommandLineSwitchPart.Kind.NO_BUILTIN_RULES),
      noArgument(shortName = "R", longName = "no-builtin-variables", kind = MkMakeCommandLineSwitchPart.Kind.NO_BUILTIN_VARIABLES),
      noArgument(shortName = "s", longName = "silent", kind = MkMakeCommandLineSwitchPart.Kind.SILENT),
      noArgument(shortName = "v", longName = "version", kind = MkMakeCommandLineSwitchPart.Kind.VERSION),
      noArgument(shortName = "w", longName = "print-directory", kind = MkMakeCommandLineSwitchPart.Kind.PRINT_DIRECTORY),
      noArgument(shortName = "d", longName = null, kind = MkMakeCommandLineSwitchPart.Kind.DEBUG_LEVEL),
      noArgument(shortName = "e", longName = "environment-overrides"),
      noArgument(shortName = "h", longName = "help"),
      noArgument(shortName = "i", longName = "ignore-errors"),
      noArgument(shortName = "L", longName = "check-symlink-times"),
      noArgument(shortName = "S", longName = "no-keep-going"),
      noArgument(shortName = "t", longName = "touch"),
      noArgument(shortName = "b", longName = null),
      noArgument(shortName = "m", longName = null),
      requiresArgument(shortName = "C", longName = "directory", kind = MkMakeCommandLineSwitchPart.Kind.INPUT_DIRECTORY),
      requiresArgument(shortName = "f", longName = "file", kind = MkMakeCommandLineSwitchPart.Kind.INPUT_FILE),
      requiresArgument(shortName = "I", longName = "include-dir", kind = MkMakeCommandLineSwitchPart.Kind.INCLUDE_DIRECTORY),
      requiresArgument(shortName = "j", longName = "jobs", kind = MkMakeCommandLineSwitchPart.Kind.JOBS),
      requiresArgument(shortName = "E", longName = "eval"),
      requiresArgument(shortName = "l", longName = "load-average"),
      requiresArgument(shortName = "o", longName = "old-file"),
      requiresArgument(shortName = "W", longName = "what-if"),
      optionalArgument(shortName = "O", longName = "output-sync", kind = MkMakeCommandLineSwitchPart.Kind.OUTPUT_SYNC),

      noArgument(shortName = null, longName = "quiet", kind = MkMakeCommandLineSwitchPart.Kind.SILENT),
      noArgument(shortName = null, longName = "dry-run", kind = MkMakeCommandLineSwitchPart.Kind.JUST_PRINT),
      noArgument(shortName = null, longName = "recon", kind = MkMakeCommandLineSwitchPart.Kind.JUST_PRINT), // Same as --dry-run
      noArgument(shortName = null, longName = "trace"),
      noArgument(shortName = null, longName = "no-print-directory"),
      noArgument(shortName = null, longName = "warn-undefined-variables"),
      noArgument(shortName = null, longName = "no-silent"),
      noArgument(shortName = null, longName = "stop"),
      requiresArgument(shortName = null, longName = "makefile", kind = MkMakeCommandLineSwitchPart.Kind.INPUT_FILE),
      requiresArgument(shortName = null, longName = "new-file"),
      requiresArgument(shortName = null, longName = "assume-new"),
      requiresArgument(shortName = null, longName = "assume-old"),
      requiresArgument(shortName = null, longName = "jobserver-auth"),
      requiresArgument(shortName = null, longName = "sync-mutex"),
      requiresArgument(shortName = null, longName = "jobserver-fds"),
      optionalArgument(shortName = null, longName = "debug", kind = MkMakeCommandLineSwitchPart.Kind.DEBUG_LEVEL),
      optionalArgument(shortName = null, longName = "max-load")
    )

    /**
     * Built once per class load; entries with a null name are left out of the matching map, and if
     * a name appeared twice, toMap would keep the later entry.
     */
    private val longNamesToDescriptors = switches.filter { it.longName != null }.map { it.longName!! to it }.toMap()
    private val shortNamesToDescriptors = switches.filter { it.shortName != null }.map { it.shortName!! to it }.toMap()

    /**
     * Neither flag is set, so the switch never takes inline text or a following token as a value.
     */
    private fun noArgument(shortName: String?, longName: String?, kind: MkMakeCommandLineSwitchPart.Kind = MkMakeCommandLineSwitchPart.Kind.UNKNOWN) =
      SwitchDescriptor(shortName, longName, false, false, kind)

    /**
     * Both flags are set: the value comes inline or, failing that, from the next token when one
     * exists.
     */
    private fun requiresArgument(shortName: String?, longName: String?, kind: MkMakeCommandLineSwitchPart.Kind = MkMakeCommandLineSwitchPart.Kind.UNKNOWN) =
      SwitchDescriptor(shortName, longName, true, true, kind)

    /**
     * Takes a value only inline, as in "-Otarget" or "--debug=b"; the next token is never taken as
     * its value.
     */
    private fun optionalArgument(shortName: String?, longName: String?, kind: MkMakeCommandLineSwitchPart.Kind = MkMakeCommandLineSwitchPart.Kind.UNKNOWN) =
      SwitchDescriptor(shortName, longName, true, false, kind)
  }
}
