/*
 * Regular expressions that classify single lines of make's output: directory changes, service
 * messages, errors, fatal errors, make invocations, and shell cd, pushd and popd commands. Most
 * public patterns share one prefix, made of a make-like program name, an optional bracketed number
 * such as make[2], a colon and horizontal whitespace, and are anchored to match a whole line.
 * Quoted names come from quotedString.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import org.intellij.lang.annotations.Language

/**
 * Quote characters that may surround names in make's messages.
 */
@Language("RegExp")
private const val QUOTES = "`'\""

/**
 * Opening and closing sets differ so that typographic pairs such as «x» match, while ASCII quotes
 * may appear on either side.
 */
@Language("RegExp")
private const val OPENING_QUOTES = "„«$QUOTES"

@Language("RegExp")
private const val CLOSING_QUOTES = "“»$QUOTES"

@Language("RegExp")
private const val MAKE_EXECUTABLE_LOOSE = """[\w-]+(?i:\.exe)?"""

/**
 * Any token containing make with no whitespace, brackets, colons or slashes matches, so
 * mingw32-make.exe matches but /usr/bin/make does not.
 */
@Language("RegExp")
private const val MAKE_EXECUTABLE_MEDIUM = """[^\h\[\]:/\\]*make[^\h\[\]:/\\]*(?i:\.exe)?"""

@Language("RegExp")
private const val MAKE_EXECUTABLE_STRICT = """(?:make|gmake|remake|mingw32-make)(?i:\.exe)?"""

@Language("RegExp")
private val MAKE_ENTERING_DIRECTORY = """Entering\h+directory\h+${quotedString(null, "enteringDirectory")}"""

@Language("RegExp")
private val MAKE_LEAVING_DIRECTORY = """Leaving\h+directory\h+${quotedString(null, "leavingDirectory")}"""

@Language("RegExp")
private const val MAKE_ENTERING_UNKNOWN_DIRECTORY = """Entering\h+an\h+unknown\h+directory"""

@Language("RegExp")
private const val MAKE_LEAVING_UNKNOWN_DIRECTORY = """Leaving\h+an\h+unknown\h+directory"""

val ENTERING_DIRECTORY_PATTERN = """^$MAKE_EXECUTABLE_MEDIUM(?:\[\d+])?:\h+$MAKE_ENTERING_DIRECTORY$""".toRegex()
val LEAVING_DIRECTORY_PATTERN = """^$MAKE_EXECUTABLE_MEDIUM(?:\[\d+])?:\h+$MAKE_LEAVING_DIRECTORY$""".toRegex()
val ENTERING_UNKNOWN_PATTERN = """^$MAKE_EXECUTABLE_MEDIUM(?:\[\d+])?:\h+$MAKE_ENTERING_UNKNOWN_DIRECTORY$""".toRegex()
val LEAVING_UNKNOWN_PATTERN = """^$MAKE_EXECUTABLE_MEDIUM(?:\[\d+])?:\h+$MAKE_LEAVING_UNKNOWN_DIRECTORY$""".toRegex()

@Language("RegExp")
private val MAKE_DIRECTORY_CHANGES = arrayOf(
  MAKE_ENTERING_DIRECTORY,
  MAKE_LEAVING_DIRECTORY,
  MAKE_ENTERING_UNKNOWN_DIRECTORY,
  MAKE_LEAVING_UNKNOWN_DIRECTORY,
)

val MAKE_DIRECTORY_CHANGE = """^$MAKE_EXECUTABLE_MEDIUM(?:\[\d+])?:\h+(?:${MAKE_DIRECTORY_CHANGES.joinToString(separator = "|")})$""".toRegex()

@Language("RegExp")
private val MAKE_SERVICE_MESSAGES = arrayOf(
  """Nothing\h+to\h+be\h+done\h+for\h+${quotedString()}\.""",
  """${quotedString()}\h+is\h+up\h+to\h+date\.""",
)

val MAKE_SERVICE_MESSAGE = """^$MAKE_EXECUTABLE_MEDIUM(?:\[\d+])?:\h+(?<message>${MAKE_SERVICE_MESSAGES.joinToString(separator = "|")})$""".toRegex()

@Language("RegExp")
private val MAKE_ERRORS = arrayOf(
  """.+: No such file or directory"""
)

val MAKE_ERROR = """^$MAKE_EXECUTABLE_MEDIUM(?:\[\d+])?:\h+(?<message>${MAKE_ERRORS.joinToString(separator = "|")})$""".toRegex()
/**
 * For "make: *** No targets.  Stop." the lazy group captures "No targets.", and the optional Stop
 * clause absorbs the rest.
 */
val MAKE_FATAL_ERROR = """^$MAKE_EXECUTABLE_MEDIUM(?:\[\d+])?:\h+\*{3}\h+(?<message>.+?\.?)(?:\h+Stop\h*\.)?\h*$""".toRegex()

val MAKE_FATAL_ERROR_NO_RULE_TO_MAKE_TARGET = """^$MAKE_EXECUTABLE_MEDIUM(?:\[\d+])?:\h+\*{3}\h+No\h+rule\h+to\h+make\h+target\h+${
  quotedString(
    null,
    "target"
  )
}\h*\.(?:\h+Stop\h*\.)?\h*$""".toRegex()

val MAKE_INVOCATION = """^$MAKE_EXECUTABLE_MEDIUM\h+.+$""".toRegex()

/**
 * The path must begin with a non-whitespace character and is captured verbatim, quotes included.
 */
val DIRECTORY_CHANGE = """^cd\h+(?<directory>[^\h].*)$""".toRegex()

val PUSHD = """^pushd\h+(?<directory>[^\h].*)$""".toRegex()

val POPD = """^popd$""".toRegex()

@Language("sh")
val EMPTY_LITERALS: Set<String> = linkedSetOf("''", "\"\"")

/**
 * Builds a regex matching a quoted value, optionally a literal one, optionally captured in a named group.
 */
@Language("RegExp")
fun quotedString(literalValue: String? = null, regexGroupName: String? = null): String = when (regexGroupName) {
  // quotedString("all") gives an opening-quote class, all escaped between \Q and \E, then a
  // closing-quote class. With a null value, at least one non-closing-quote character is required,
  // so empty quotes never match.
  null -> when (literalValue) {
    null -> """[$OPENING_QUOTES][^$CLOSING_QUOTES]+[$CLOSING_QUOTES]"""
    else -> """[$OPENING_QUOTES]\Q${literalValue}\E[$CLOSING_QUOTES]"""
  }

  else -> when (literalValue) {
    null -> """[$OPENING_QUOTES](?<$regexGroupName>[^$CLOSING_QUOTES]+)[$CLOSING_QUOTES]"""
    else -> """[$OPENING_QUOTES](?<$regexGroupName>\Q${literalValue}\E)[$CLOSING_QUOTES]"""
  }
}
