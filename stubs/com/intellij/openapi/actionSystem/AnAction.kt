// Stand-in of CLion for running the Makefile plug-in outside it: actions, their events and the action manager.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.extensions.PluginXml
import com.intellij.openapi.extensions.newInstance
import com.intellij.openapi.project.Project
import java.util.function.Supplier
import javax.swing.Icon

abstract class AnAction(text: Supplier<String>?, description: Supplier<String>?, icon: Icon?) {
  constructor() : this(null, null, null)
  constructor(text: Supplier<String>) : this(text, null, null)

  val templatePresentation: Presentation = Presentation().also {
    it.text = text?.get()
    it.description = description?.get()
    it.icon = icon
  }

  open fun update(e: AnActionEvent) = Unit

  abstract fun actionPerformed(e: AnActionEvent)
}

class Presentation {
  var text: String? = null
  var description: String? = null
  var icon: Icon? = null
  var isVisible: Boolean = true
  var isEnabled: Boolean = true
  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    set(value) {
      isEnabled = value
      isVisible = value
    }
}

fun interface DataContext {
  fun getData(dataId: String): Any?
}

class AnActionEvent(val project: Project?, val presentation: Presentation, val dataContext: DataContext)

/** The actions of plugin.xml <actions>, one instance each. */
class ActionManager private constructor() {
  /**
   * Only actions from the plug-in's plugin.xml are known here, unlike the IntelliJ Platform
   * ActionManager, which also holds the platform's own actions.
   */
  private val actions: Map<String, AnAction> by lazy {
    PluginXml.actions.associate { it.getValue("id") to newInstance(PluginXml.loadClass(it.getValue("class")), null) as AnAction }
  }

  fun getAction(id: String): AnAction? = actions[id]

  companion object {
    private val instance = ActionManager()

    @JvmStatic
    fun getInstance(): ActionManager = instance
  }
}
