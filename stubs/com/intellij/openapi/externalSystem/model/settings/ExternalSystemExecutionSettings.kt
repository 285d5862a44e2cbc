// Stand-in of CLion for running the Makefile plug-in outside it: base of the settings handed to a project resolver.
package com.intellij.openapi.externalSystem.model.settings

open class ExternalSystemExecutionSettings
