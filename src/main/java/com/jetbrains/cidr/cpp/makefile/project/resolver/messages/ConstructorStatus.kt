/*
 * Open base for non-error status messages produced at the constructor stage.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

open class ConstructorStatus(message: String) : MakefileConstructorMessage(message), MakefileStatusMessage
