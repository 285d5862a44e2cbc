// Stand-in of CLion for running the Makefile plug-in outside it: marker of how a project resolve should be done.
package com.intellij.openapi.externalSystem.importing

interface ProjectResolverPolicy
