package com.jetbrains.cidr.cpp.makefile.ui

import com.intellij.ui.layout.CCFlags
import com.intellij.ui.layout.Row
import com.intellij.ui.layout.applyToComponent
import com.jetbrains.cidr.cpp.makefile.MakefileBundle

internal class MakefileConfigurableCreatePanelInlinedPanelLambda3(private val configurable: MakefileConfigurable) : (Row) -> Unit {
    override fun invoke(titledRow: Row) {
        titledRow.row(MakefileBundle.message("switches.field.label") + ":") {
            expandableTextField(configurable.state::switches)
                .constraints(growX)
                .sizeGroup("make.settings.sub.row")
        }
        titledRow.row(MakefileBundle.message("build.target.label") + ":") {
            textField(configurable.state::buildTarget)
                .applyToComponent { toolTipText = MakefileBundle.message("build.target.tooltip") }
                .constraints(CCFlags.growX)
                .sizeGroup("make.settings.sub.row")
        }
        titledRow.row(MakefileBundle.message("clean.target.label") + ":") {
            textField(configurable.state::cleanTarget)
                .constraints(CCFlags.growX)
                .sizeGroup("make.settings.sub.row")
        }
    }
}
