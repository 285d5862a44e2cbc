// Stand-in of CLion for running the Makefile plug-in outside it: finding external-system managers and data nodes.
package com.intellij.openapi.externalSystem.util

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.externalSystem.ExternalSystemManager
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings
import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings
import com.intellij.openapi.project.Project
import java.io.File

object ExternalSystemApiUtil {
  private val MANAGER_EP = ExtensionPointName<ExternalSystemManager<*, *, *, *, *>>("com.intellij.externalSystemManager")

  internal fun managers(): List<ExternalSystemManager<*, *, *, *, *>> = MANAGER_EP.extensionList

  @JvmStatic
  fun getManager(systemId: ProjectSystemId): ExternalSystemManager<*, *, *, *, *>? =
    managers().firstOrNull { it.getSystemId() == systemId }

  /** The manager's settings of the project, typed so that linked settings can be set. */
  @Suppress("UNCHECKED_CAST")
  internal fun settings(manager: ExternalSystemManager<*, *, *, *, *>, project: Project) =
    manager.getSettingsProvider().`fun`(project) as AbstractExternalSystemSettings<*, ExternalProjectSettings, *>

  /**
   * This stub ignores rootProjectPath and gives the last path element, even when that is a file;
   * the platform's version names the directory and, given a root path, prefixes the root's name to
   * the relative path.
   */
  @JvmStatic
  fun getProjectRepresentationName(targetProjectPath: String, rootProjectPath: String?): String = File(targetProjectPath).name

  @JvmStatic
  fun <T : Any> find(node: DataNode<*>, key: Key<T>): DataNode<T>? = findAll(node, key).firstOrNull()

  @Suppress("UNCHECKED_CAST")
  @JvmStatic
  fun <T : Any> findAll(node: DataNode<*>, key: Key<T>): List<DataNode<T>> =
    node.children.filter { it.key == key }.map { it as DataNode<T> }

  @JvmStatic
  fun <T : Any> findAllRecursively(node: DataNode<*>, key: Key<T>): List<DataNode<T>> =
    findAll(node, key) + node.children.flatMap { findAllRecursively(it, key) }
}
