/*
 * A constructor message that holds a module data node; equality compares only the node, whose
 * string form appears in the text.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.jetbrains.cidr.cpp.makefile.MakefileBundle

data class ModuleStructureMessage(val moduleStructure: DataNode<ModuleData>) : MakefileConstructorMessage(MakefileBundle.message("constructor.module.data.message", moduleStructure))
