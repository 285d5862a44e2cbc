// Stand-in of CLion for running the Makefile plug-in outside it: a build target with its build configurations.
package com.jetbrains.cidr.execution;

import java.util.List;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CidrBuildTarget<BC extends CidrBuildConfiguration> {
  @NotNull String getProjectName();

  @NotNull String getName();

  @NotNull List<BC> getBuildConfigurations();

  @Nullable Icon getIcon();

  boolean isExecutable();
}
