// Stand-in of CLion for running the Makefile plug-in outside it: the linked projects' settings of an external system.
package com.intellij.openapi.externalSystem.settings;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractExternalSystemSettings<SS, PS extends ExternalProjectSettings, L extends ExternalSystemSettingsListener<PS>> {
  private final Topic<L> myChangesTopic;
  private final Project myProject;
  private final Map<String, PS> myLinkedProjectsSettings = new LinkedHashMap<>();

  protected AbstractExternalSystemSettings(Topic<L> topic, Project project) {
    myChangesTopic = topic;
    myProject = project;
  }

  public Project getProject() { return myProject; }

  public Topic<L> getChangesTopic() { return myChangesTopic; }

  public L getPublisher() { return myProject.getMessageBus().syncPublisher(myChangesTopic); }

  protected abstract void copyExtraSettingsFrom(SS settings);

  /** Called for each linked path kept by {@link #setLinkedProjectsSettings} with its old and new settings. */
  protected abstract void checkSettings(PS old, PS current);

  public synchronized Collection<PS> getLinkedProjectsSettings() {
    return new ArrayList<>(myLinkedProjectsSettings.values());
  }

  public synchronized PS getLinkedProjectSettings(String linkedProjectPath) {
    return myLinkedProjectsSettings.get(linkedProjectPath);
  }

  public void setLinkedProjectsSettings(Collection<PS> settings) {
    List<PS> added = new ArrayList<>();
    Map<String, PS> old;
    synchronized (this) {
      old = new LinkedHashMap<>(myLinkedProjectsSettings);
      myLinkedProjectsSettings.clear();
      for (PS current : settings) {
        myLinkedProjectsSettings.put(current.getExternalProjectPath(), current);
      }
    }
    for (PS current : settings) {
      PS previous = old.remove(current.getExternalProjectPath());
      if (previous == null) added.add(current);
      else checkSettings(previous, current);
    }
    if (!added.isEmpty()) getPublisher().onProjectsLinked(added);
    if (!old.isEmpty()) getPublisher().onProjectsUnlinked(new LinkedHashSet<>(old.keySet()));
  }

  protected void fillState(State<PS> state) {
    state.setLinkedExternalProjectsSettings(new LinkedHashSet<>(getLinkedProjectsSettings()));
  }

  protected void loadState(State<PS> state) {
    Set<PS> settings = state.getLinkedExternalProjectsSettings();
    synchronized (this) {
      myLinkedProjectsSettings.clear();
      if (settings != null) {
        for (PS s : settings) myLinkedProjectsSettings.put(s.getExternalProjectPath(), s);
      }
    }
  }

  public interface State<S> {
    Set<S> getLinkedExternalProjectsSettings();

    void setLinkedExternalProjectsSettings(Set<S> settings);
  }
}
