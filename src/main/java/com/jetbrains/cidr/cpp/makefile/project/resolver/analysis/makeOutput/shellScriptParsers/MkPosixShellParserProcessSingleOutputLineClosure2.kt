package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.shellScriptParsers

/**
 * A callback that ignores all provided input.
 */
internal object MkPosixShellParserProcessSingleOutputLineClosure2 : (CharSequence, Int) -> Unit {
    override fun invoke(character: CharSequence, index: Int) {}
}
