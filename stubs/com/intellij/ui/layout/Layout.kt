// Stand-in of CLion for running the Makefile plug-in outside it: the Kotlin UI DSL (v1), building real Swing components.
package com.intellij.ui.layout

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.fields.ExpandableTextField
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.Insets
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.JToggleButton
import javax.swing.SwingConstants
import javax.swing.UIManager
import javax.swing.text.JTextComponent
import kotlin.reflect.KMutableProperty0

@Suppress("EnumEntryName")
enum class CCFlags { grow, growX, push, pushX }

enum class GrowPolicy { SHORT_TEXT, MEDIUM_TEXT }

class PropertyBinding<V>(val get: () -> V, val set: (V) -> Unit)

fun <T> KMutableProperty0<T>.toBinding(): PropertyBinding<T> = PropertyBinding({ get() }, { set(it) })

fun <T> KMutableProperty0<T?>.toNullableBinding(defaultValue: T): PropertyBinding<T> =
  PropertyBinding({ get() ?: defaultValue }, { set(it) })

abstract class ComponentPredicate : () -> Boolean {
  abstract fun addListener(listener: (Boolean) -> Unit)
}

val CellBuilder<out JToggleButton>.selected: ComponentPredicate
  get() = object : ComponentPredicate() {
    override fun invoke() = component.isSelected
    override fun addListener(listener: (Boolean) -> Unit) = component.addItemListener { listener(component.isSelected) }
  }

fun <T : JComponent> CellBuilder<T>.applyToComponent(task: T.() -> Unit): CellBuilder<T> = also { component.task() }

fun <T : JTextComponent> CellBuilder<T>.withTextBinding(binding: PropertyBinding<String>): CellBuilder<T> =
  withBinding({ it.text }, { c, v -> c.text = v }, binding)

class CellBuilder<T : JComponent> internal constructor(private val panel: DialogPanel, val component: T) {
  internal val flags = mutableSetOf<CCFlags>()

  fun constraints(vararg constraints: CCFlags): CellBuilder<T> = also { flags += constraints }

  // The grid already aligns the fields of all rows in one column.
  fun sizeGroup(name: String): CellBuilder<T> = this

  fun enableIf(predicate: ComponentPredicate): CellBuilder<T> = also {
    component.isEnabled = predicate()
    predicate.addListener { component.isEnabled = it }
  }

  fun <V> withBinding(componentGet: (T) -> V, componentSet: (T, V) -> Unit, binding: PropertyBinding<V>): CellBuilder<T> = also {
    componentSet(component, binding.get())
    panel.resetCallbacks += { componentSet(component, binding.get()) }
    panel.applyCallbacks += { binding.set(componentGet(component)) }
    panel.isModifiedCallbacks += { componentGet(component) != binding.get() }
  }
}

abstract class Cell {
  val growX: CCFlags get() = CCFlags.growX

  internal abstract fun <T : JComponent> addCell(component: T): CellBuilder<T>

  /**
   * The growPolicy argument is ignored here, so the field keeps Swing's own width; the UI DSL sets
   * a preferred width by that policy.
   */
  operator fun <T : JComponent> T.invoke(vararg flags: CCFlags, growPolicy: GrowPolicy? = null,
                                         comment: String? = null): CellBuilder<T> {
    val cell = addCell(this).constraints(*flags)
    // The comment becomes the next cell to the right in the same row, whereas the UI DSL places a
    // component's comment below it.
    comment?.let { this@Cell.comment(it) }
    return cell
  }

  fun label(text: String): CellBuilder<JLabel> = addCell(JLabel(text))

  fun comment(text: String): CellBuilder<JLabel> = addCell(JLabel(text)).applyToComponent {
    font = font.deriveFont(font.size2D - 1f)
    foreground = UIManager.getColor("Label.disabledForeground") ?: foreground
    verticalAlignment = SwingConstants.TOP
  }

  fun checkBox(text: String, prop: KMutableProperty0<Boolean>): CellBuilder<JCheckBox> =
    addCell(JCheckBox(text)).withBinding({ it.isSelected }, { c, v -> c.isSelected = v }, prop.toBinding())

  fun textField(prop: KMutableProperty0<String>): CellBuilder<JTextField> = textField(prop.toBinding())

  fun textField(binding: PropertyBinding<String>): CellBuilder<JTextField> = addCell(JTextField()).withTextBinding(binding)

  fun expandableTextField(prop: KMutableProperty0<String>): CellBuilder<ExpandableTextField> =
    addCell(ExpandableTextField()).withTextBinding(prop.toBinding())
}

class Row internal constructor(private val panel: DialogPanel, label: String?, internal val indent: Int,
                               internal val gapTop: Int) : Cell() {
  internal val cells = mutableListOf<CellBuilder<*>>()
  internal val subRows = mutableListOf<Row>()

  init {
    if (label != null) label(label)
  }

  override fun <T : JComponent> addCell(component: T): CellBuilder<T> = CellBuilder(panel, component).also { cells += it }

  fun row(label: String? = null, init: Row.() -> Unit): Row =
    Row(panel, label, indent + 1, 0).also { subRows += it; it.init() }
}

class LayoutBuilder internal constructor(private val panel: DialogPanel) {
  internal val rows = mutableListOf<Row>()

  private fun newRow(label: String?, gapTop: Int, init: Row.() -> Unit) = Row(panel, label, 0, gapTop).also { rows += it; it.init() }

  fun row(label: String? = null, init: Row.() -> Unit): Row = newRow(label, 0, init)

  fun blockRow(init: Row.() -> Unit): Row = newRow(null, 12, init)

  fun titledRow(title: String, init: Row.() -> Unit): Row = newRow(null, 12) {
    // The title here is only a bold label with no line, where the UI DSL draws a titled separator
    // across the row.
    label(title).applyToComponent { font = font.deriveFont(Font.BOLD) }
    init()
  }
}

fun panel(init: LayoutBuilder.() -> Unit): DialogPanel {
  val panel = DialogPanel()
  val builder = LayoutBuilder(panel)
  builder.init()
  var y = 0
  var fillsHeight = false
  fun place(row: Row) {
    row.cells.forEachIndexed { x, cell ->
      val c = GridBagConstraints()
      c.gridx = x
      c.gridy = y
      c.anchor = GridBagConstraints.WEST
      c.insets = Insets(row.gapTop + 2, if (x == 0) row.indent * 20 else 8, 2, 0)
      if (x == row.cells.lastIndex) c.gridwidth = GridBagConstraints.REMAINDER
      val f = cell.flags
      if (CCFlags.grow in f || CCFlags.growX in f || CCFlags.push in f || CCFlags.pushX in f) c.weightx = 1.0
      if (CCFlags.grow in f || CCFlags.push in f) c.weighty = 1.0.also { fillsHeight = true }
      c.fill = when {
        CCFlags.grow in f -> GridBagConstraints.BOTH
        CCFlags.growX in f -> GridBagConstraints.HORIZONTAL
        else -> GridBagConstraints.NONE
      }
      panel.add(cell.component, c)
    }
    if (row.cells.isNotEmpty()) y++
    row.subRows.forEach(::place)
  }
  builder.rows.forEach(::place)
  if (!fillsHeight) {
    val c = GridBagConstraints()
    c.gridy = y
    c.weighty = 1.0
    c.gridwidth = GridBagConstraints.REMAINDER
    panel.add(JPanel().apply { isOpaque = false }, c)
  }
  return panel
}
