// Stand-in of CLion for running the Makefile plug-in outside it: the toolchain chooser of settings pages.
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.openapi.Disposable
import com.intellij.ui.layout.CellBuilder
import com.intellij.ui.layout.Row
import com.intellij.ui.layout.toBinding
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JComboBox
import javax.swing.JList
import kotlin.reflect.KMutableProperty0

// Lists "" (the default toolchain) and the names of the configured toolchains.
class CPPToolchainsComboBox : JComboBox<String>(), Disposable {
  init {
    addItem("")
    CPPToolchains.getInstance().toolchains.forEach { addItem(it.name) }
    renderer = object : DefaultListCellRenderer() {
      override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focus: Boolean): Component =
        super.getListCellRendererComponent(list, if (value == "") "Use Default" else value, index, selected, focus)
    }
  }

  internal fun select(name: String) {
    if ((0 until itemCount).none { getItemAt(it) == name }) addItem(name) // a toolchain that is gone stays shown
    selectedItem = name
  }

  override fun dispose() {}
}

object CPPToolchainsUIUtils {
  fun toolchainComboBox(row: Row, prop: KMutableProperty0<String>): CellBuilder<CPPToolchainsComboBox> = with(row) {
    CPPToolchainsComboBox()().withBinding({ it.selectedItem as? String ?: "" }, { c, v -> c.select(v) }, prop.toBinding())
  }
}
