package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar

import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.quotedString
import org.intellij.lang.annotations.Language

object MkMakefileSyntaxLexerConstants {
  val H_WHITESPACE = "\\h+".toRegex()

  @Language("RegExp")
  private const val COMMENT = "#.*"
  /** POSIX extension: comments only on separate line */
  val MAKE_COMMENT_PATTERN = "^\\h*$COMMENT$".toRegex()

  /**
   * Stops at ':', '#', '=' and blanks, so a name never swallows the operator or comment after it.
   */
  @Language("RegExp")
  private const val IDENTIFIER = "[^:#=\\h]+"
  /**
   * Matches "=", "?=", ":=", "::=", "+=" and "!=" without capturing, so group 1 stays the name and
   * group 2 the value.
   */
  @Language("RegExp")
  private const val ASSIGNMENT = "(?:[?:+!]|::)?="
  /**
   * POSIX extensions:
   * - multi-letter identifier
   * - special characters in identifiers
   */
  val MAKE_ASSIGNMENT_PATTERN = "^($IDENTIFIER)\\h*$ASSIGNMENT\\h*(.*)$".toRegex()

  /**
   * POSIX extensions:
   * - assignment modifiers
   */
  val MAKE_AUTOMATIC_VARIABLE_PATTERN = "^[<?@%^*+][DF]\\h*$ASSIGNMENT\\h*.*$".toRegex()

  /**
   * One uppercase letter or one to seven lowercase ones, e.g. ".C" or ".cpp"; two in a row form a
   * suffix rule like ".c.o".
   */
  @Language("RegExp")
  private const val FILE_EXTENSION = "\\.(?:[A-Z]|[a-z]{1,7})"
  /**
   * Possessive repeats only cut backtracking, since IDENTIFIER cannot hold a blank.
   */
  @Language("RegExp")
  private const val TARGET_PREREQS = "$IDENTIFIER(?:\\h++$IDENTIFIER)*+"

  private val BUILTIN_SPECIAL_TARGETS = arrayOf(
    ".PHONY", ".SUFFIXES", ".DEFAULT", ".PRECIOUS", ".INTERMEDIATE",
    ".SECONDARY", ".SECONDEXPANSION", ".DELETE_ON_ERROR", ".IGNORE", ".LOW_RESOLUTION_TIME", ".SILENT",
    ".EXPORT_ALL_VARIABLES", ".NOTPARALLEL", ".ONESHELL", ".POSIX"
  )
  /**
   * Dots are escaped so ".PHONY" cannot match "xPHONY".
   */
  private val BUILTIN_SPECIAL_TARGET = BUILTIN_SPECIAL_TARGETS
    .asSequence()
    .map { target -> Regex.escape(target) }
    .joinToString("|")

  @Language("RegExp")
  private val FILE_EXTENSION_OR_SUFFIX_RULE = "(?:$FILE_EXTENSION){1,2}"
  @Language("RegExp")
  private val PATTERN_RULE = "(?:\\(%\\)|(?:$IDENTIFIER)?%(?:$IDENTIFIER)?)"
  @Language("RegExp")
  private val PATTERN_RULES = "$PATTERN_RULE(?:\\h+$PATTERN_RULE)*"
  /** POSIX extensions:
   * - legacy suffix rules
   * - implicit pattern rules
   * - special built-in targets
   * - dashes in prerequisites
   */
  val MAKE_IMPLICIT_TARGET_PATTERN = "^($BUILTIN_SPECIAL_TARGET|$FILE_EXTENSION_OR_SUFFIX_RULE|$PATTERN_RULES)\\h*::?\\h*($TARGET_PREREQS)?\\h*(?:$COMMENT)?$".toRegex()

  /**
   * POSIX extensions:
   * - special characters in identifiers
   * - several whitespace-separated targets
   */
  @Language("RegExp")
  private const val TARGETS = "$IDENTIFIER(?:\\h++$IDENTIFIER)*+"
  /**
   * After the colon, '=' and another ':' are refused, so "x := y" and "t: V = 1" are not read as
   * plain targets.
   */
  val MAKE_TARGET_PATTERN = "^($TARGETS)\\h*::?[^:#=]*(?:$COMMENT)?$".toRegex()

  val MAKE_TARGET_SPECIFIC_VARIABLE_PATTERN = "^$TARGETS\\h*::?\\h*$IDENTIFIER\\h*$ASSIGNMENT\\h*.*$".toRegex()

  val MAKE_RECIPE_PATTERN = "^\\t.*$".toRegex()

  val MAKE_CONDITIONAL_PATTERN = "^ *(?:ifeq|ifneq|ifdef|ifndef|else|endif)\\b.*$".toRegex()

  /**
   * POSIX extensions:
   * - special characters in identifiers
   * - assignment modifiers
   */
  val MAKE_DEFINE_BEGIN = "^ *(?:define\\h+$IDENTIFIER|override\\h+define\\h+$IDENTIFIER\\h*$ASSIGNMENT)\\h*$".toRegex()

  val MAKE_DEFINE_END = "^ *endef\\h*$".toRegex()

  /**
   * Copyright banner line printed by a make variant.
   */
  val MAKE_IGNORED_STDOUT_LINES = "^Copyright \\(C\\) 20\\d{2} Jordan Example\\.$".toRegex()

  /**
   * Pattern format for the "No rule to make target" error; `%s` stands for the target.
   */
  @Language("RegExp")
  val MAKE_IGNORED_STDERR_LINES =
    "^[^:\\h]+\\Q: *** No rule to make target \\E" +
    quotedString("%s") +
    "\\Q.  Stop.\\E$"
}
