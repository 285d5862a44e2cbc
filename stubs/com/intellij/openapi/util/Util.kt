// Stand-in of CLion for running the Makefile plug-in outside it: small com.intellij.openapi.util classes.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

fun interface Computable<T> {
  fun compute(): T
}

fun interface NotNullFactory<T : Any> {
  fun create(): T
}

abstract class NotNullLazyValue<T : Any> {
  abstract val value: T

  companion object {
    @JvmStatic
    fun <T : Any> createValue(factory: NotNullFactory<T>): NotNullLazyValue<T> = object : NotNullLazyValue<T>() {
      override val value: T by lazy { factory.create() }
    }
  }
}

/**
 * Pairs compare by identity here, since no equals or hashCode is defined; IntelliJ's Pair compares
 * both elements.
 */
open class Pair<A, B>(@JvmField val first: A, @JvmField val second: B) {
  override fun toString() = "<$first,$second>"
}

object SystemInfo {
  @JvmField
  val isWindows: Boolean = System.getProperty("os.name").startsWith("Windows")
}

open class Key<T>(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmStatic
    fun <T> create(name: String): Key<T> = Key(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?

  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }

  fun copyUserDataTo(other: UserDataHolderBase) {
    other.userData.putAll(userData)
  }

  // No copyable data is ever stored in this stand-in, so there is nothing to copy.
  fun copyCopyableDataTo(other: UserDataHolderBase) = Unit
}

/** The tree of disposables: disposing a parent disposes its children first (last registered first). */
object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(IdentityHashMap<Disposable, Boolean>())

  @JvmStatic
  fun register(parent: Disposable, child: Disposable) = synchronized(this) {
    children.getOrPut(parent) { ArrayList() } += child
  }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty()
    }
    kids.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }

  @JvmStatic
  fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  @JvmStatic
  fun newDisposable(): Disposable = Disposable { }
}

object NlsContexts {
  @Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
  annotation class DetailedDescription

  @Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
  annotation class ProgressTitle
}

annotation class NlsSafe
