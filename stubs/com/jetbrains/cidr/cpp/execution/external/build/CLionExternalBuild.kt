// Stand-in of CLion for running the Makefile plug-in outside it: custom build targets and the manager keeping them.
package com.jetbrains.cidr.cpp.execution.external.build

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import com.jetbrains.cidr.cpp.execution.external.build.api.CLionExternalConfigurationProvider
import com.jetbrains.cidr.cpp.execution.external.build.ui.CLionExternalBuildComponent
import com.jetbrains.cidr.cpp.execution.external.build.ui.CLionExternalTargetConfigurable
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import org.jdom.Element
import javax.swing.Icon

/** A build or clean step of a custom build target, done by an external tool. */
interface CLionExternalConfiguration {
  val type: Type
  val name: String
  val isEnabled: Boolean

  interface Type {
    val id: String
    val displayName: String
    val icon: Icon?
  }
}

/** Stores and edits the configurations of one type. */
abstract class CLionExternalConfigurationControl(val project: Project) {
  abstract fun serialize(configuration: CLionExternalConfiguration): Element
  abstract fun deserialize(element: Element): CLionExternalConfiguration?
  abstract fun getComponent(
    initial: CLionExternalConfiguration?,
    parentConfigurable: CLionExternalTargetConfigurable,
    isBuildTarget: Boolean,
  ): CLionExternalBuildComponent
}

data class CLionExternalBuildConfiguration(
  override val name: String,
  val build: CLionExternalConfiguration?,
  val clean: CLionExternalConfiguration?,
) : CidrBuildConfiguration

data class CLionExternalBuildTarget(val name: String, val buildConfigurations: List<CLionExternalBuildConfiguration>)

/** A target added (old = null), removed (new = null) or changed. */
data class CLionExternalBuildManagerEvent(val oldTarget: CLionExternalBuildTarget?, val newTarget: CLionExternalBuildTarget?)

interface CLionExternalBuildManagerListener {
  fun externalTargetsChanged(events: List<CLionExternalBuildManagerEvent>)

  companion object {
    val TOPIC: Topic<CLionExternalBuildManagerListener> =
      Topic.create("CLionExternalBuildManagerListener", CLionExternalBuildManagerListener::class.java)
  }
}

class CLionExternalBuildManager(private val project: Project) {
  @Volatile private var myTargets: List<CLionExternalBuildTarget> = emptyList()

  val targets: List<CLionExternalBuildTarget>
    get() = myTargets

  fun setTargets(targets: List<CLionExternalBuildTarget>) {
    val old = myTargets
    myTargets = targets.toList()
    val events = (old.map { it.name } + myTargets.map { it.name }).distinct()
      .map { name -> CLionExternalBuildManagerEvent(old.find { it.name == name }, myTargets.find { it.name == name }) }
      .filter { it.oldTarget != it.newTarget }
    project.messageBus.syncPublisher(CLionExternalBuildManagerListener.TOPIC).externalTargetsChanged(events)
  }

  // <targets><target name><configuration name><build>(provider's element)</build><clean>…</clean></configuration>…
  fun writeState(): Element {
    val root = Element("targets")
    for (target in myTargets) {
      val targetElement = Element("target").setAttribute("name", target.name)
      for (configuration in target.buildConfigurations) {
        val element = Element("configuration").setAttribute("name", configuration.name)
        for ((tag, step) in listOf("build" to configuration.build, "clean" to configuration.clean)) {
          if (step == null) continue
          val control = PROVIDERS.extensionList.firstOrNull { it.type == step.type }?.newControl(project) ?: continue
          element.addContent(Element(tag).addContent(control.serialize(step)))
        }
        targetElement.addContent(element)
      }
      root.addContent(targetElement)
    }
    return root
  }

  fun readState(element: Element) {
    val controls = PROVIDERS.extensionList.map { it.newControl(project) }
    fun step(parent: Element, tag: String): CLionExternalConfiguration? {
      val stored = parent.getChild(tag)?.children?.filterIsInstance<Element>()?.firstOrNull() ?: return null
      return controls.firstNotNullOfOrNull { it.deserialize(stored) }
    }
    setTargets(element.getChildren("target").filterIsInstance<Element>().map { target ->
      CLionExternalBuildTarget(
        target.getAttributeValue("name") ?: "",
        target.getChildren("configuration").filterIsInstance<Element>().map {
          CLionExternalBuildConfiguration(it.getAttributeValue("name") ?: "", step(it, "build"), step(it, "clean"))
        })
    })
  }

  companion object {
    private val PROVIDERS =
      ExtensionPointName<CLionExternalConfigurationProvider>("com.intellij.clion.externalConfigurationProvider")

    @JvmStatic fun getInstance(project: Project): CLionExternalBuildManager =
      project.getService(CLionExternalBuildManager::class.java)
  }
}
