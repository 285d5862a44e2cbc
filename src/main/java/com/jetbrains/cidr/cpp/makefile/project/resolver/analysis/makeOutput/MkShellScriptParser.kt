/*
 * Declares a contract that turns shell script text into a lazy sequence of raw commands.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.jetbrains.cidr.cpp.makefile.util.command.MkRawCommand

interface MkShellScriptParser {
    /**
     * Bad-character reports are ignored by default unless the caller passes its own callback.
     */
    fun parseShellScript(shellScript: CharSequence, onBadCharacter: (CharSequence, Int) -> Unit = { _, _ -> }): Sequence<MkRawCommand>
}
