package com.jetbrains.cidr.cpp.makefile.settings

import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileProjectAnalyzer
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

class MakefileProjectSettings
@JvmOverloads
constructor(var buildTarget: String? = "all",
        var cleanTarget: String? = "clean",
        var analyzerType: MakefileProjectAnalyzer.Type = DEFAULT_ANALYZER_TYPE,
        var switches: String = "",
        var buildOptions: String = "",
        var version: Int = 1
) : ExternalProjectSettings() {
  val effectiveBuildOptions: String
    get() = buildOptions.ifEmpty { EFFECTIVE_DEFAULT_BUILD_OPTIONS }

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
