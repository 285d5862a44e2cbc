// Stand-in of CLion for running the Makefile plug-in outside it: module types.
package com.intellij.openapi.module

class ModuleType(val id: String)

class ModuleTypeManager private constructor() {
  val defaultModuleType: ModuleType = ModuleType("EMPTY_MODULE")

  companion object {
    private val instance = ModuleTypeManager()

    @JvmStatic
    fun getInstance(): ModuleTypeManager = instance
  }
}
