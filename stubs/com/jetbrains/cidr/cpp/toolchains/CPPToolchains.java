// Stand-in of CLion for running the Makefile plug-in outside it: the configured toolchains (one local "Default").
package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.system.HostMachine;
import com.jetbrains.cidr.system.LocalHost;
import com.jetbrains.cidr.toolchains.EnvironmentProblems;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CPPToolchains {
  private static final CPPToolchains INSTANCE = new CPPToolchains();
  private final List<Toolchain> toolchains = new ArrayList<>(List.of(new Toolchain("Default", new LocalHost(), new CPPToolSet())));

  public static CPPToolchains getInstance() {
    return INSTANCE;
  }

  public List<Toolchain> getToolchains() {
    return toolchains;
  }

  /** The environment of the named toolchain (null or blank name: the first one); an unknown name is a problem. */
  public static @Nullable CPPEnvironment createCPPEnvironment(@Nullable Project project, @Nullable File projectDir,
                                                              @Nullable String toolchainName, EnvironmentProblems problems,
                                                              boolean checkIfFunctional, @Nullable Runnable onMissingToolchain) {
    Toolchain toolchain = null;
    for (Toolchain t : getInstance().toolchains) {
      if (toolchainName == null || toolchainName.isBlank() || t.getName().equals(toolchainName)) {
        toolchain = t;
        break;
      }
    }
    if (toolchain == null) {
      problems.addProblem(toolchainName == null || toolchainName.isBlank() ? "No toolchain configured" : "Toolchain '" + toolchainName + "' not found");
      if (onMissingToolchain != null) onMissingToolchain.run();
      return null;
    }
    CPPEnvironment environment = new CPPEnvironment(toolchain);
    if (checkIfFunctional && environment.getMake() == null) {
      problems.addProblem("make not found in toolchain '" + toolchain.getName() + "'");
      return null;
    }
    return environment;
  }

  public static class Toolchain {
    private final String name;
    private final HostMachine hostMachine;
    private final CPPToolSet toolSet;

    public Toolchain(String name, HostMachine hostMachine, CPPToolSet toolSet) {
      this.name = name;
      this.hostMachine = hostMachine;
      this.toolSet = toolSet;
    }

    public String getName() {
      return name;
    }

    public @Nullable String getCustomCCompilerPath() {
      // Always null here, so the compilers come from PATH; CLion returns the compiler path set in
      // the toolchain's settings, if any.
      return null;
    }

    public @Nullable String getCustomCXXCompilerPath() {
      return null;
    }

    public HostMachine getHostMachine() {
      return hostMachine;
    }

    public CPPToolSet getToolSet() {
      return toolSet;
    }
  }
}
