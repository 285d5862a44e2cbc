// Stand-in of CLion for running the Makefile plug-in outside it: the build targets of a project model.
package com.jetbrains.cidr.execution;

import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CidrBuildConfigurationHelper<BC extends CidrBuildConfiguration, TARGET extends CidrBuildTarget<?>> {
  public abstract @NotNull List<TARGET> getTargets();

  public boolean allowEditBuildConfiguration() {
    return true;
  }

  public @Nullable TARGET findTarget(@NotNull BuildTargetData data) {
    for (TARGET target : getTargets()) {
      if (target.getProjectName().equals(data.getProjectName()) && target.getName().equals(data.getTargetName())) return target;
    }
    return null;
  }
}
