package com.jetbrains.cidr.cpp.makefile.ui

import com.intellij.ui.components.fields.ExpandableTextField
import com.jetbrains.cidr.cpp.makefile.settings.EFFECTIVE_DEFAULT_BUILD_OPTIONS

internal object MakefileConfigurableCreatePanelClosure2x2x2 : (ExpandableTextField) -> Unit {

    override fun invoke(textField: ExpandableTextField) {
        textField.emptyText.setText(EFFECTIVE_DEFAULT_BUILD_OPTIONS)
    }
}
