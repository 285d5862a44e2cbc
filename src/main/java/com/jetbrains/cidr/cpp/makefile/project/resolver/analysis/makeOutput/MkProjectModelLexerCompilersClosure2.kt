package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.intellij.openapi.util.io.FileUtilRt
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

/**
 * Collects all possible names for the compilers that we can encounter in the make output.
 */
internal class MkProjectModelLexerCompilersClosure2(private val lexer: MkProjectModelLexer) : () -> List<String> {

  override fun invoke(): List<String> {
    val cCompilerPath = lexer.environment.toolchain.customCCompilerPath
    val cxxCompilerPath = lexer.environment.toolchain.customCXXCompilerPath
    val compilerNames = mutableListOf<String>()

    fun CidrToolEnvironment.compilerNames(toolchainCompiler: String) {
      supportedFileSeparators.forEach { fileSeparator ->
        compilerNames += FileUtilRt.toSystemDependentName(toolchainCompiler, fileSeparator)
        compilerNames += FileUtilRt.splitPath(toolchainCompiler, fileSeparator).last()
      }
    }

    cCompilerPath?.let { lexer.environment.compilerNames(it) }
    cxxCompilerPath?.let { lexer.environment.compilerNames(it) }
    return compilerNames.distinct()
  }
}
