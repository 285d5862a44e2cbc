package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.intellij.execution.process.ProcessOutputType
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefilePipelineStageListener

internal class MkMakeOutputParsingAnalyzerClosure3(private val listener: MakefilePipelineStageListener) : (String, ProcessOutputType) -> Unit {
  override fun invoke(text: String, outputType: ProcessOutputType) {
    listener.onOutput(text, outputType)
  }
}
