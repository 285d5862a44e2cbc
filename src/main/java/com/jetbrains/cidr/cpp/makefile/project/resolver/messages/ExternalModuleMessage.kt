/*
 * An analysis message that carries an external module; equality compares only the module, whose
 * string form appears in the text.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.external.system.model.ExternalModule

data class ExternalModuleMessage(val module: ExternalModule) : MakefileAnalysisMessage(MakefileBundle.message("analysis.external.module.message", module))
