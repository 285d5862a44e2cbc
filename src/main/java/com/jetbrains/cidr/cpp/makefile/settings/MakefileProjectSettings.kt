/*
 * Defines the per-project Makefile settings and their defaults, and migrates stored settings up to
 * the current version. migrate() checks that the version lies in 1..CURRENT_SETTINGS_VERSION, then
 * applies one step for each version below the current one. Each step works on a clone, so the
 * input is left unchanged. An out-of-range version is logged and only relabelled as current. The
 * only step, from version 1, parses the stored switches as a GNU make command line and drops three
 * of them.
 */
package com.jetbrains.cidr.cpp.makefile.settings

import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings
import com.intellij.openapi.util.NlsSafe
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.cidr.cpp.execution.build.defaultBuildProcesses
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileProjectAnalyzer
import com.jetbrains.cidr.cpp.makefile.tool.MakeSwitchBuilder
import com.jetbrains.cidr.cpp.makefile.tool.MakeType
import com.jetbrains.cidr.cpp.makefile.tool.parser.MkMakeCommandLineParser
import com.jetbrains.cidr.cpp.makefile.tool.parser.MkMakeCommandLineSwitchPart
import com.jetbrains.cidr.cpp.makefile.util.command.MkPosixCommandLineParser
import com.jetbrains.cidr.cpp.makefile.util.command.MkRawCommand
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Without an explicit version an instance is version 1 and needs migration; default() starts at
 * the current version instead.
 */
class MakefileProjectSettings
@JvmOverloads
constructor(var buildTarget: String? = "all",
        var cleanTarget: String? = "clean",
        var analyzerType: MakefileProjectAnalyzer.Type = DEFAULT_ANALYZER_TYPE,
        var switches: String = "",
        var buildOptions: String = "",
        var version: Int = 1
) : ExternalProjectSettings() {
  // An empty buildOptions falls back to the GNU make jobs switch built from defaultBuildProcesses.
  val effectiveBuildOptions: String
    get() = buildOptions.ifEmpty { EFFECTIVE_DEFAULT_BUILD_OPTIONS }

  // Passes the constructor fields directly and the inherited ExternalProjectSettings fields
  // through copyTo, so a migrated clone keeps both.
  public override fun clone(): MakefileProjectSettings =
    MakefileProjectSettings(buildTarget, cleanTarget, analyzerType, switches, buildOptions, version).also {
      copyTo(it)
    }

  fun migrate(): MakefileProjectSettings = doMigrate(this)

  companion object {
    const val CURRENT_SETTINGS_VERSION = 2
    @JvmStatic
    fun default() = MakefileProjectSettings(version = CURRENT_SETTINGS_VERSION).apply {
      setupNewProjectDefault()
    }
  }
}

@NlsSafe
const val DEFAULT_RESOLVE_BUILD_TARGET = "all"

@NlsSafe
const val DEFAULT_RESOLVE_CLEAN_TARGET = "clean"

val DEFAULT_ANALYZER_TYPE = MakefileProjectAnalyzer.Type.OUTPUT_PARSING

@NlsSafe
const val DEFAULT_BUILD_OPTIONS = ""

@NlsSafe
const val DEFAULT_SWITCHES = ""

/**
 * Computed once, when this file's top-level values are first initialized.
 */
val EFFECTIVE_DEFAULT_BUILD_OPTIONS =
  MakeSwitchBuilder.getInstance(MakeType.GNU)
    .withJobs(defaultBuildProcesses)
    .build()
    .joinToString(" ")

private fun doMigrate(settings: MakefileProjectSettings): MakefileProjectSettings {
  val version = settings.version

  // For example, version 0 or 3 is logged as an error and returned as a clone marked version 2,
  // with its switches untouched.
  if (version !in 1..MakefileProjectSettings.CURRENT_SETTINGS_VERSION) {
    MakefileLog.LOG.error("MakefileProjectSettings: invalid version: $version")
    return settings
      .clone()
      .also { it.version = MakefileProjectSettings.CURRENT_SETTINGS_VERSION }
  }

  // For version 1 the range holds only 1, so the fold runs doMigrateVersion1 once; for version 2
  // the range is empty and the original instance is returned without cloning.
  return (version until MakefileProjectSettings.CURRENT_SETTINGS_VERSION).fold(settings) { intermediate: MakefileProjectSettings, version: Int ->
    when (version) {
      1 -> doMigrateVersion1(intermediate)
      else -> {
        // Reached only if CURRENT_SETTINGS_VERSION grows without a matching branch.
        MakefileLog.LOG.error("MakefileProjectSettings: Unreachable, this should be checked earlier")
        throw IllegalStateException()
      }
    }
  }
}

//
// Migration from version 1
//

/**
 * Removes some switches from the stored switches.
 *
 * Changes:
 *  * **Removed:** `--just-print`, `--print-directory`, `--keep-going`. */
private fun doMigrateVersion1(settings: MakefileProjectSettings): MakefileProjectSettings {
  MakefileLog.LOG.assertTrue(settings.version == 1)

  val result = settings.clone()
  result.version = 2

  // Splits the stored string into arguments using POSIX quoting rules, ready for the GNU parser.
  val originalSwitches = with(MkPosixCommandLineParser) { MkRawCommand(settings.switches).toParsedArgs() }

  // The switches left after removing the three kinds are rebuilt and joined with quoting into the
  // clone's switches.
  MkMakeCommandLineParser.getInstance(MakeType.GNU)
    .parse(originalSwitches)
    .filterNot(
      listOf(
        MkMakeCommandLineSwitchPart.Kind.JUST_PRINT,
        MkMakeCommandLineSwitchPart.Kind.PRINT_DIRECTORY,
        MkMakeCommandLineSwitchPart.Kind.KEEP_GOING
      )
    )
    .rebuildCommandLine()
    .let(ParametersListUtil::join)
    .also { result.switches = it }

  return result
}
