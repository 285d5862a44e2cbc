// Stand-in of CLion for running the Makefile plug-in outside it: the execution failure exception.
package com.intellij.execution

open class ExecutionException(message: String?, cause: Throwable? = null) : Exception(message, cause)
