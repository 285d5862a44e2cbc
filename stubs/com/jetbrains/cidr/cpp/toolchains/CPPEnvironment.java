// Stand-in of CLion for running the Makefile plug-in outside it: the environment of a toolchain (make, cc, c++ on PATH).
package com.jetbrains.cidr.cpp.toolchains;

import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import com.jetbrains.cidr.system.HostMachine;
import org.jetbrains.annotations.Nullable;

import java.io.File;

public class CPPEnvironment extends CidrToolEnvironment {
  public static final class Tool {
    private final String executablePath;

    public Tool(String executablePath) {
      this.executablePath = executablePath;
    }

    public String getExecutablePath() {
      return executablePath;
    }
  }

  private final CPPToolchains.Toolchain toolchain;
  private final Tool make;
  private final Tool cCompiler;
  private final Tool cppCompiler;

  public CPPEnvironment(CPPToolchains.Toolchain toolchain) {
    this.toolchain = toolchain;
    make = tool("make", null);
    cCompiler = tool("cc", toolchain.getCustomCCompilerPath());
    cppCompiler = tool("c++", toolchain.getCustomCXXCompilerPath());
  }

  private @Nullable Tool tool(String name, @Nullable String customPath) {
    if (customPath != null) return new Tool(customPath);
    File file = findExecutable(name);
    return file == null ? null : new Tool(file.getPath());
  }

  public CPPToolchains.Toolchain getToolchain() {
    return toolchain;
  }

  public CPPToolSet getToolSet() {
    return toolchain.getToolSet();
  }

  public HostMachine getHostMachine() {
    return toolchain.getHostMachine();
  }

  /**
   * Always false here, even on Windows, whereas CLion reports true for a MinGW toolchain.
   */
  public boolean isMinGW() {
    return false;
  }

  public boolean isCygwin() {
    return false;
  }

  public @Nullable Tool getMake() {
    return make;
  }

  public @Nullable Tool getCCompiler() {
    return cCompiler;
  }

  public @Nullable Tool getCppCompiler() {
    return cppCompiler;
  }

  @Override
  public String toString() {
    return "CPPEnvironment(" + toolchain.getName() + ")";
  }
}
