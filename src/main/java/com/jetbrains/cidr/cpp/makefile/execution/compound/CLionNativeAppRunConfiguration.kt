/*
 * A run configuration that adds nothing to CidrCompoundRunConfiguration, so it acts as that
 * compound configuration under its own class.
 */
package com.jetbrains.cidr.cpp.makefile.execution.compound

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.compound.CidrCompoundRunConfiguration

class CLionNativeAppRunConfiguration(project: Project, factory: ConfigurationFactory, name: String) : CidrCompoundRunConfiguration(project, factory, name)
