// Stand-in of CLion for running the Makefile plug-in outside it: the external-system data model (nodes, keys, ids).
package com.intellij.openapi.externalSystem.model

class ProjectSystemId(val id: String, val readableName: String = id) {
  override fun equals(other: Any?) = other is ProjectSystemId && other.id == id
  override fun hashCode() = id.hashCode()
  override fun toString() = id
}

/** Kind of data in a [DataNode]; data services run in the order of [processingWeight]. */
class Key<T : Any>(val dataType: String, val processingWeight: Int) {
  override fun equals(other: Any?) = other is Key<*> && other.dataType == dataType
  override fun hashCode() = dataType.hashCode()
  override fun toString() = dataType

  companion object {
    @JvmStatic
    fun <T : Any> create(dataClass: Class<T>, processingWeight: Int): Key<T> = Key(dataClass.name, processingWeight)
  }
}

/**
 * Unlike the platform DataNode, this stub keeps only the key, data, parent and children; it has no
 * ignored flag and no visiting or cloning methods.
 */
class DataNode<T : Any>(val key: Key<T>, val data: T, parent: DataNode<*>?) {
  var parent: DataNode<*>? = parent
    private set
  private val myChildren = mutableListOf<DataNode<*>>()
  val children: List<DataNode<*>> get() = myChildren

  fun <K : Any> createChild(key: Key<K>, data: K): DataNode<K> = DataNode(key, data, this).also { myChildren += it }

  fun addChild(child: DataNode<*>): DataNode<*> {
    child.parent = this
    myChildren += child
    return child
  }

  override fun toString() = "DataNode($key: $data)"
}

object ProjectKeys {
  @JvmField val PROJECT: Key<com.intellij.openapi.externalSystem.model.project.ProjectData> =
    Key.create(com.intellij.openapi.externalSystem.model.project.ProjectData::class.java, 50)
  @JvmField val MODULE: Key<com.intellij.openapi.externalSystem.model.project.ModuleData> =
    Key.create(com.intellij.openapi.externalSystem.model.project.ModuleData::class.java, 70)
}

open class ExternalSystemException(message: String?, cause: Throwable?) : RuntimeException(message, cause) {
  constructor() : this(null, null)
  constructor(message: String?) : this(message, null)
  constructor(cause: Throwable?) : this(cause?.message, cause)
}
