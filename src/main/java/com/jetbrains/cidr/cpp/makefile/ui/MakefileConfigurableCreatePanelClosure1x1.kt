package com.jetbrains.cidr.cpp.makefile.ui

import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.layout.CCFlags
import com.intellij.ui.layout.Row
import com.jetbrains.cidr.cpp.makefile.MakefileBundle

internal object MakefileConfigurableCreatePanelClosure1x1 : (Row) -> Unit {

    override fun invoke(row: Row) {
        with(row) {
            JBPanelWithEmptyText().withEmptyText(MakefileBundle.message("configurable.empty.text"))(CCFlags.grow, CCFlags.push)
        }
    }
}
