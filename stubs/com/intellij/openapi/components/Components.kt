// Stand-in of CLion for running the Makefile plug-in outside it: components: state annotations, BaseState, services.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.PluginXml
import com.intellij.openapi.extensions.newInstance
import com.intellij.openapi.project.Project
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage> = [])

annotation class Storage(val value: String = "")

object StoragePathMacros {
  const val WORKSPACE_FILE = "\$WORKSPACE_FILE\$"
}

/**
 * Here each property only holds its value; IntelliJ's BaseState also keeps a modification count
 * for its stored properties.
 */
abstract class BaseState {
  protected fun <T> property(defaultValue: T): ReadWriteProperty<Any, T> = object : ReadWriteProperty<Any, T> {
    private var value = defaultValue
    override fun getValue(thisRef: Any, property: KProperty<*>): T = value
    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
      this.value = value
    }
  }
}

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

/** Services of the application (project == null) or of a project, created on first request. */
internal class ComponentContainer(private val project: Project?) {
  private val services = HashMap<Class<*>, Any>()

  @Synchronized
  fun <T> getService(serviceClass: Class<T>): T {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    val ep = if (project == null) "com.intellij.applicationService" else "com.intellij.projectService"
    val registration = ExtensionPointName.attributes(ep).firstOrNull {
      (it["serviceInterface"] ?: it["serviceImplementation"]) == serviceClass.name
    }
    check(registration != null || !serviceClass.name.startsWith("com.jetbrains.cidr.cpp.makefile.")) {
      "${serviceClass.name} is not registered as $ep in plugin.xml"
    }
    val implementation = registration?.get("serviceImplementation")?.let { PluginXml.loadClass(it) } ?: serviceClass
    val instance = newInstance(implementation, project)
    services[serviceClass] = instance
    return serviceClass.cast(instance)
  }
}
