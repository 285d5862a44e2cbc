/*
 * Root of the resolver messages; `toString` prints the class name and the message.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

open class MakefileResolverMessage(val message: String) {
  override fun toString(): String {
    return javaClass.name + '(' + message + ')'
  }
}

/**
 * The outer exception takes the details as its message and wraps the description as its cause.
 */
fun MakefileError.asException(): Exception = Exception(details, Exception(description))
