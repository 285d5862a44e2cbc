// Stand-in of CLion for running the Makefile plug-in outside it: per-user (workspace) settings of an external system.
package com.intellij.openapi.externalSystem.settings;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.project.Project;

public abstract class AbstractExternalSystemLocalSettings<S extends AbstractExternalSystemLocalSettings.State> {
  protected final ProjectSystemId myExternalSystemId;
  protected final Project myProject;
  private S myState;

  protected AbstractExternalSystemLocalSettings(ProjectSystemId externalSystemId, Project project, S state) {
    myExternalSystemId = externalSystemId;
    myProject = project;
    myState = state;
  }

  public S getState() { return myState; }

  public void loadState(S state) { myState = state; }

  public static class State { }
}
