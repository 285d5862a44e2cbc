/*
 * Info severity: passes itself as MkMessage's type argument.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

interface MkInfoMessage : MkMessage<MkInfoMessage>
