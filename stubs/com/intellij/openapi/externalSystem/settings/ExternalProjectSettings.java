// Stand-in of CLion for running the Makefile plug-in outside it: settings of one linked external project.
package com.intellij.openapi.externalSystem.settings;

import java.util.HashSet;
import java.util.Set;

public abstract class ExternalProjectSettings implements Cloneable {
  private String myExternalProjectPath;
  private Set<String> myModules = new HashSet<>();

  public String getExternalProjectPath() { return myExternalProjectPath; }

  public void setExternalProjectPath(String path) { myExternalProjectPath = path; }

  public Set<String> getModules() { return myModules; }

  public void setModules(Set<String> modules) { myModules = modules == null ? new HashSet<>() : modules; }

  /** Defaults of a newly linked project (nothing beyond the field defaults here). */
  public void setupNewProjectDefault() { }

  @Override
  public abstract ExternalProjectSettings clone();

  protected void copyTo(ExternalProjectSettings receiver) {
    receiver.myExternalProjectPath = myExternalProjectPath;
    receiver.myModules = new HashSet<>(myModules);
  }

  @Override
  public String toString() { return getClass().getSimpleName() + "(" + myExternalProjectPath + ")"; }
}
