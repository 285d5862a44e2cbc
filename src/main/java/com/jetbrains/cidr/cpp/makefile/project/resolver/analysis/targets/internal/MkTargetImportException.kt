/*
 * Exception carrying a localizable message for a failed target import.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.internal

import org.jetbrains.annotations.Nls

class MkTargetImportException(@Nls message: String) : Exception(message)
