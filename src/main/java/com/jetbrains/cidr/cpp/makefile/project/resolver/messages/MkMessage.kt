/*
 * Sealed interface with a self-bounded type parameter, exposing a non-localized message.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import org.jetbrains.annotations.NonNls

sealed interface MkMessage<TMessageSeverity : MkMessage<TMessageSeverity>>  {
  val message: @NonNls String
}
