/*
 * Registers a configuration type whose template is a CLionNativeAppRunConfiguration with an empty
 * name; its display name and description come from MakefileBundle, and its icon is loaded lazily
 * on first use.
 */
package com.jetbrains.cidr.cpp.makefile.execution.compound

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.SimpleConfigurationType
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullFactory
import com.intellij.openapi.util.NotNullLazyValue
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import icons.ClionMakefileIcons
import javax.swing.Icon

class CLionNativeAppRunConfigurationType : SimpleConfigurationType(ID, MakefileBundle.message("clion.native.app.configuration.type.name"), MakefileBundle.message("clion.native.app.configuration.type.description"), NotNullLazyValue.createValue<Icon>(NotNullFactory { ClionMakefileIcons.MakefileApp })), DumbAware {
    // The type passes itself as the factory, since a SimpleConfigurationType serves as its own
    // single factory.
    override fun createTemplateConfiguration(project: Project): RunConfiguration = CLionNativeAppRunConfiguration(project, this, "")
    // Together with DumbAware, this lets these configurations be edited while indexing is still
    // running.
    override fun isEditableInDumbMode(): Boolean = true
    override fun getHelpTopic(): String = "reference.dialogs.rundebug.MakefileApplication"

    companion object{
        /**
         * The same ID is passed to the superclass constructor, so this string identifies the type.
         */
        const val ID : String = "CLionNativeAppRunConfigurationType"
    }
}
