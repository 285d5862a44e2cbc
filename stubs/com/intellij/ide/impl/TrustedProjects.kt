// Stand-in of CLion for running the Makefile plug-in outside it: trusted projects.
package com.intellij.ide.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

enum class OpenUntrustedProjectChoice { IMPORT, OPEN_WITHOUT_IMPORTING, CANCEL }

private val TRUSTED = Key.create<Boolean>("project.trusted")

fun Project.setTrusted(value: Boolean) = putUserData(TRUSTED, value)

fun Project.isTrusted(): Boolean = getUserData(TRUSTED) ?: false
