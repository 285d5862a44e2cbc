// Stand-in of CLion for running the Makefile plug-in outside it: extension points, read from META-INF/plugin.xml.
package com.intellij.openapi.extensions

import com.intellij.openapi.project.Project
import org.jdom.Element
import org.jdom.input.SAXBuilder
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier

/**
 * Extensions come only from the one META-INF/plugin.xml on the classpath, not from every loaded
 * plug-in as in IntelliJ. A registration yields the object of its implementation, instance or
 * implementationClass class, and one with none of these is left out, where IntelliJ gives bean
 * extension points the bean itself.
 */
class ExtensionPointName<T : Any>(val name: String) {
  /** One instance per application of each registration of this extension point. */
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> get() = PluginXml.extensions(name) as List<T>

  companion object {
    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)

    /** The raw attributes of each registration of that extension point. */
    @JvmStatic
    fun attributes(name: String): List<Map<String, String>> = PluginXml.registrations[name].orEmpty()
  }
}

/** The plug-in descriptor META-INF/plugin.xml from the classpath. */
internal object PluginXml {
  private val loader = PluginXml::class.java.classLoader
  private val root: Element by lazy {
    val url = loader.getResource("META-INF/plugin.xml") ?: error("META-INF/plugin.xml not found on the classpath")
    SAXBuilder().build(url).rootElement
  }
  private val instances = HashMap<String, List<Any>>()

  val registrations: Map<String, List<Map<String, String>>> by lazy {
    val result = LinkedHashMap<String, MutableList<Map<String, String>>>()
    for (extensions in children(root, "extensions")) {
      val ns = extensions.getAttributeValue("defaultExtensionNs")
      for (e in children(extensions)) result.getOrPut("$ns.${e.name}") { ArrayList() } += attributes(e)
    }
    result
  }
  val projectListeners: List<Map<String, String>> by lazy { section("projectListeners", "listener") }
  val actions: List<Map<String, String>> by lazy { section("actions", "action") }

  @Synchronized
  fun extensions(name: String): List<Any> = instances[name] ?: registrations[name].orEmpty()
    .mapNotNull { it["implementation"] ?: it["instance"] ?: it["implementationClass"] }
    .map { newInstance(loadClass(it), null) }
    .also { instances[name] = it }

  fun loadClass(name: String): Class<*> = Class.forName(name, true, loader)

  private fun section(name: String, tag: String) = children(root, name).flatMap { children(it, tag) }.map(::attributes)

  private fun children(e: Element, name: String? = null): List<Element> =
    (if (name == null) e.children else e.getChildren(name)).filterIsInstance<Element>()

  private fun attributes(e: Element): Map<String, String> =
    e.attributes.filterIsInstance<org.jdom.Attribute>().associate { it.name to it.value }
}

/** Creates a host or plug-in object: Kotlin object, constructor (Project) when a project is given, or (). */
internal fun newInstance(cls: Class<*>, project: Project?): Any {
  cls.declaredFields.firstOrNull { it.name == "INSTANCE" && Modifier.isStatic(it.modifiers) && it.type == cls }
    ?.let { return it.get(null) }
  val constructors = cls.declaredConstructors
  val constructor = constructors.firstOrNull {
    project != null && it.parameterCount == 1 && it.parameterTypes[0].isAssignableFrom(Project::class.java)
  } ?: constructors.firstOrNull { it.parameterCount == 0 } ?: error("${cls.name} has no usable constructor")
  constructor.isAccessible = true
  try {
    return if (constructor.parameterCount == 1) constructor.newInstance(project) else constructor.newInstance()
  }
  catch (e: InvocationTargetException) {
    throw e.targetException
  }
}
