// Stand-in of CLion for running the Makefile plug-in outside it: the C/C++ model of an external module.
package com.jetbrains.cidr.external.system.model

import com.intellij.openapi.externalSystem.model.Key
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.io.File

/** The compiler settings of one source file; [language] is "C" or "C++". */
data class ExternalResolveConfiguration(val id: String, val displayName: String, val file: File, val language: String,
                                        val compilerKind: OCCompilerKind, val compilerExecutable: File,
                                        val compilerSwitches: List<String>, val workingDirectory: File)

data class ExternalModule(val resolveConfigurations: List<ExternalResolveConfiguration>) {
  companion object {
    @JvmField
    val OC_MODULE_KEY: Key<ExternalModule> = Key.create(ExternalModule::class.java, 100)
  }
}
