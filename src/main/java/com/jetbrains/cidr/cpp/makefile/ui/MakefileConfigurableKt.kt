@file:JvmName("MakefileConfigurableKt")

package com.jetbrains.cidr.cpp.makefile.ui

import com.intellij.openapi.ui.ComponentWithBrowseButton
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.TextFieldWithStoredHistory
import com.intellij.ui.layout.CCFlags
import com.intellij.ui.layout.Cell
import com.intellij.ui.layout.CellBuilder
import com.intellij.ui.layout.GrowPolicy
import com.intellij.ui.layout.toBinding
import com.intellij.util.text.nullize
import kotlin.reflect.KMutableProperty0

private fun Cell.compDBGenerator(
    prop: KMutableProperty0<String>,
    vararg constraints: CCFlags,
    growPolicy: GrowPolicy? = null,
    @NlsContexts.DetailedDescription comment: String? = null
): CellBuilder<ComponentWithBrowseButton<TextFieldWithStoredHistory>> {
    val textFieldWithStoredHistory = TextFieldWithStoredHistory("com.jetbrains.cidr.cpp.makefile.ui.comDBGenerator")
    return ComponentWithBrowseButton(textFieldWithStoredHistory, null)
        .invoke(
            *constraints,
            growPolicy = growPolicy,
            comment = comment
        )
        .withBinding(
            { component -> textFieldWithStoredHistory.text },
            { _, value -> textFieldWithStoredHistory.setTextAndAddToHistory(value.nullize()) },
            prop.toBinding()
        )
}
