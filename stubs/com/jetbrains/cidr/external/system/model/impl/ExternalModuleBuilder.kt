// Stand-in of CLion for running the Makefile plug-in outside it: collects resolve configurations into an external module.
package com.jetbrains.cidr.external.system.model.impl

import com.jetbrains.cidr.external.system.model.ExternalModule
import com.jetbrains.cidr.external.system.model.ExternalResolveConfiguration

class ExternalModuleBuilder {
  private val configurations = LinkedHashSet<ExternalResolveConfiguration>()

  @Synchronized
  fun withResolveConfiguration(configuration: ExternalResolveConfiguration): ExternalModuleBuilder = apply { configurations += configuration }

  @Synchronized
  fun withResolveConfigurations(configurations: Collection<ExternalResolveConfiguration>): ExternalModuleBuilder =
    apply { this.configurations += configurations }

  @Synchronized
  operator fun invoke(): ExternalModule = ExternalModule(configurations.toList())
}
