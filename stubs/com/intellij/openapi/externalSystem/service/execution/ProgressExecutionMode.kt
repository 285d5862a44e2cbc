// Stand-in of CLion for running the Makefile plug-in outside it: how an import runs (here always synchronously).
package com.intellij.openapi.externalSystem.service.execution

enum class ProgressExecutionMode { MODAL_SYNC, IN_BACKGROUND_ASYNC }
