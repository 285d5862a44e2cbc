/*
 * An info message that reuses the error type, with the description fixed to the message and no
 * details.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

open class ConstructorInfoMessage(message: String) : ConstructorError(message), MkInfoMessage {
  final override val description: String
    get() = message

  final override val details: String?
    get() = null
}
