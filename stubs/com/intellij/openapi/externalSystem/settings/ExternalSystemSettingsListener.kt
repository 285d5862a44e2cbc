// Stand-in of CLion for running the Makefile plug-in outside it: listeners of linked-project settings changes.
package com.intellij.openapi.externalSystem.settings

interface ExternalSystemSettingsListener<S : ExternalProjectSettings> {
  fun onProjectsLinked(settings: Collection<S>) {}
  fun onProjectsUnlinked(linkedProjectPaths: Set<String>) {}
  fun onBulkChangeStart() {}
  fun onBulkChangeEnd() {}
}

open class DelegatingExternalSystemSettingsListener<S : ExternalProjectSettings>(
  private val delegate: ExternalSystemSettingsListener<S>
) : ExternalSystemSettingsListener<S> {
  override fun onProjectsLinked(settings: Collection<S>) = delegate.onProjectsLinked(settings)
  override fun onProjectsUnlinked(linkedProjectPaths: Set<String>) = delegate.onProjectsUnlinked(linkedProjectPaths)
  override fun onBulkChangeStart() = delegate.onBulkChangeStart()
  override fun onBulkChangeEnd() = delegate.onBulkChangeEnd()
}
