package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api;

import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.NotNull;

/**
 * What was read out of a makefile: its targets, implicit targets, variables and the errors met on the way.
 */
public interface MkTargetReadResult {
  @NotNull List<MkMakeTargetInternal> getTargets();

  @NotNull List<MkMakeTargetInternal> getImplicitTargets();

  @NotNull Map<String, String> getVariables();

  @NotNull List<Throwable> getErrors();
}
