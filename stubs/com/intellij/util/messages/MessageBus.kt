// Stand-in of CLion for running the Makefile plug-in outside it: the message bus and its topics.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.PluginXml
import com.intellij.openapi.extensions.newInstance
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  override fun toString() = displayName

  companion object {
    @JvmStatic
    fun <L : Any> create(displayName: String, listenerClass: Class<L>): Topic<L> = Topic(displayName, listenerClass)
  }
}

/** The bus of the application (project == null) or of a project (which adds the plugin.xml projectListeners). */
class MessageBus internal constructor(private val project: Project?) {
  private class Subscription(val connection: MessageBusConnection, val topic: Topic<*>, val handler: Any)

  private val subscriptions = CopyOnWriteArrayList<Subscription>()
  private val declaredListeners = HashMap<String, Any>()

  fun connect(): MessageBusConnection = MessageBusConnection(this)

  fun connect(parentDisposable: Disposable): MessageBusConnection = connect().also { Disposer.register(parentDisposable, it) }

  /** A proxy calling every listener of the topic, in subscription order. */
  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val cls = topic.listenerClass
    return Proxy.newProxyInstance(cls.classLoader, arrayOf(cls), InvocationHandler { proxy, method, args ->
      if (method.declaringClass == Any::class.java) {
        return@InvocationHandler when (method.name) {
          "equals" -> proxy === args[0]
          "hashCode" -> System.identityHashCode(proxy)
          else -> "publisher of $topic"
        }
      }
      method.isAccessible = true
      for (handler in listeners(topic)) {
        try {
          method.invoke(handler, *(args ?: emptyArray()))
        }
        catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
      null
    }) as L
  }

  internal fun subscribe(connection: MessageBusConnection, topic: Topic<*>, handler: Any) {
    subscriptions += Subscription(connection, topic, handler)
  }

  internal fun disconnect(connection: MessageBusConnection) {
    subscriptions.removeIf { it.connection === connection }
  }

  private fun listeners(topic: Topic<*>): List<Any> {
    // The application bus adds no listeners from plugin.xml here, while IntelliJ also creates the
    // applicationListeners declared there.
    val declared = if (project == null) emptyList() else PluginXml.projectListeners
      .filter { it["topic"] == topic.listenerClass.name }
      .map { reg ->
        val name = reg.getValue("class")
        synchronized(declaredListeners) { declaredListeners.getOrPut(name) { newInstance(PluginXml.loadClass(name), project) } }
      }
    return declared + subscriptions.filter { it.topic === topic }.map { it.handler }
  }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) = bus.subscribe(this, topic, handler)

  fun disconnect() = bus.disconnect(this)

  override fun dispose() = disconnect()
}
