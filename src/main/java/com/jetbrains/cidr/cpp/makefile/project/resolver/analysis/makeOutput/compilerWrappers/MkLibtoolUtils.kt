@file:JvmName("MkLibtoolUtils")

package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.compilerWrappers

import java.nio.file.Path

import org.jetbrains.annotations.NonNls

@NonNls
private const val DOLTCOMPILE = "doltcompile"

@NonNls
private val LIBTOOL_SHELL_SCRIPTS = linkedSetOf(
  "libtool",
  "doltlibtool",
  DOLTCOMPILE
)

/**
 * Includes the shell scripts, so every path passing isLibtoolScript also passes isLibtool.
 */
@NonNls
private val LIBTOOL_IMPLEMENTATIONS = linkedSetOf(
  *LIBTOOL_SHELL_SCRIPTS.toTypedArray(),

  // Various modified implementations of libtool.
  "jlibtool",
  "clibtool", "clibtool-shared", "clibtool-static",
  "dlibtool", "dlibtool-shared", "dlibtool-static",
  "rclibtool", "rdclibtool", "rdlibtool", "rlibtool",
  "slibtool", "slibtool-shared"
)

/**
 * Matches the exact, case-sensitive file name; a root path has no file name, so the null lookup
 * returns false.
 */
fun Path.isLibtoolScript(): Boolean = fileName?.toString() in LIBTOOL_SHELL_SCRIPTS

fun Path.isLibtool(): Boolean = fileName?.toString() in LIBTOOL_IMPLEMENTATIONS

fun Path.isDoltcompile(): Boolean = fileName?.toString() == DOLTCOMPILE

/**
 * ```
 * --mode=MODE use operation mode MODE
 * --finish same as '--mode=finish'
 *
 * MODE must be one of the following:
 *
 *         compile    compile a source file into a libtool object
 *         execute    automatically set library path, then run a program
 *         finish     complete the installation of libtool libraries
 *         install    install libraries or executables
 *         link       create a library or an executable
 *         uninstall  remove libraries from an installed directory
 * ```
 */
@NonNls const val LIBTOOL_MODE_COMPILE = "compile"
@NonNls const val LIBTOOL_MODE_FINISH = "finish"
@NonNls const val LIBTOOL_MODE_LINK = "link"
/**
 * Insertion order matters: getLibtoolMode falls back to the first mode with a matching prefix, so
 * "c" resolves to "clean" and an empty string also yields "clean".
 */
@NonNls private val KNOWN_LIBTOOL_MODES = linkedSetOf(
  "clean", LIBTOOL_MODE_COMPILE, "execute", LIBTOOL_MODE_FINISH, "install", LIBTOOL_MODE_LINK, "uninstall"
)

@NonNls const val LIBTOOL_OPTION_FINISH = "--finish"
@NonNls const val LIBTOOL_OPTION_MODE = "--mode"
@NonNls const val LIBTOOL_OPTION_TAG = "--tag"
@NonNls const val LIBTOOL_OPTION_WARNINGS = "--warnings"
@NonNls const val LIBTOOL_OPTION_WARNINGS_SHORT = "-W"

/**
 * Options that are accepted without an operation mode.
 */
@NonNls val LIBTOOL_MODELESS_OPTIONS = linkedSetOf(
  "--config",
  "--features",
  "--help",
  "--help-all",
  "--version",
  "-h"
)

/**
 * ```
 * Usage: stdin --mode=MODE [OPTION]... [MODE-ARG]...
 * Try stdin --help for more information.
 *
 * --help-all            display help for all modes and exit
 *   --help                display help for this mode and exit
 * --version             display version information and exit
 *
 * --debug            enable verbose shell tracing
 * -n, --dry-run          display commands without modifying any files
 * --features         display basic configuration information and exit
 * --mode=MODE        use operation mode MODE
 * --no-warnings      equivalent to '-Wnone'
 * --preserve-dup-deps don't remove duplicate dependency libraries
 * --tag=TAG          use configuration variables from tag TAG
 * -v, --verbose          print more information about command execution
 * -W, --warnings=WARNING_CATEGORY
 * --no-warning-WARNING_CATEGORY
 * control warning categories and modes.
 * May be any comma-separated set of:
 * error, all, none, no-error, no-all, no-none.
 * ```
 */
@NonNls private val KNOWN_LIBTOOL_OPTIONS = linkedSetOf(
  *LIBTOOL_MODELESS_OPTIONS.toTypedArray(),
  "--debug", "--dry-run",
  LIBTOOL_OPTION_FINISH, LIBTOOL_OPTION_MODE,
  "--no-quiet", "--no-silent", "--no-verbose", "--no-warnings",
  "--preserve-dup-deps",
  "--quiet", "--silent",
  LIBTOOL_OPTION_TAG,
  "--verbose",
  LIBTOOL_OPTION_WARNINGS, LIBTOOL_OPTION_WARNINGS_SHORT,
  "-n", "-v"
)

private val KNOWN_LIBTOOL_TAGS = linkedSetOf("ASM", "CC", "CXX", "GCJ", "F77", "FC", "GO", "RC")

/**
 * Only these three count as known; the negated forms like "no-error" do not.
 */
private val KNOWN_LIBTOOL_WARNING_CATEGORIES = linkedSetOf("all", "none", "error")

@NonNls const val LIBTOOL_TAG_ASM = "ASM"

/**
 * An empty value such as "--mode=" does not match, so getLibtoolMode falls back to the prefix
 * lookup, which finds no mode and returns null.
 */
private val LIBTOOL_MODE = Regex("--mode=(?<mode>.+)")

private val LIBTOOL_TAG = Regex("--tag=(?<tag>.+)")

/**
 * Accepts "-Wall", "-W=all" and "--warnings=all"; a bare "-W" does not match because the category
 * needs at least one character.
 */
private val LIBTOOL_WARNINGS = Regex("(?:-W=?|--warnings=)(?<category>.+)")

fun String.isLibtoolMode(): Boolean = this.matches(LIBTOOL_MODE)

fun String?.isKnownLibtoolMode(): Boolean = this in KNOWN_LIBTOOL_MODES

/**
 * Counts modes that start with the receiver, so "comp" passes but "c" (clean, compile) and the
 * empty string (all seven) fail.
 */
fun String.isKnownLibtoolModeOrUniqueAbbreviation(): Boolean = KNOWN_LIBTOOL_MODES.asSequence().filter { it.startsWith(this) }.count() == 1

/**
 * Besides `--mode=MODE`, accepts a bare mode name or its prefix and returns the first known mode starting with it.
 */
fun String.getLibtoolMode(): String? = LIBTOOL_MODE.matchEntire(this)
                                         ?.groups?.get("mode")?.value
                                       ?: KNOWN_LIBTOOL_MODES.firstOrNull { it.startsWith(this) }

fun String.isLibtoolTag(): Boolean = this.matches(LIBTOOL_TAG)

fun String?.isKnownLibtoolTag(): Boolean = this in KNOWN_LIBTOOL_TAGS

fun String.getLibtoolTag(): String? = LIBTOOL_TAG.matchEntire(this)?.groups?.get("tag")?.value

fun String.isLibtoolWarningCategory(): Boolean = this.matches(LIBTOOL_WARNINGS)

fun String?.isKnownLibtoolWarningCategory(): Boolean = this in KNOWN_LIBTOOL_WARNING_CATEGORIES

fun String.getLibtoolWarningCategory(): String? = LIBTOOL_WARNINGS.matchEntire(this)?.groups?.get("category")?.value

/**
 * Bare option names are looked up in the set; "=VALUE" forms are recognised by the regexes,
 * whatever the value is.
 */
fun String.isKnownLibtoolOption(): Boolean = this in KNOWN_LIBTOOL_OPTIONS ||
                                             this.isLibtoolMode() ||
                                             this.isLibtoolTag() ||
                                             this.isLibtoolWarningCategory()
