// Stand-in of CLion for running the Makefile plug-in outside it: base of build events (its parent id can be replaced).
package com.intellij.build.events.impl;

import com.intellij.build.events.BuildEvent;

public abstract class AbstractBuildEvent implements BuildEvent {
  private final Object myId;
  private Object myParentId;
  private final String myMessage;

  protected AbstractBuildEvent(Object eventId, Object parentId, String message) {
    myId = eventId;
    myParentId = parentId;
    myMessage = message;
  }

  public Object getId() { return myId; }

  public Object getParentId() { return myParentId; }

  public void setParentId(Object parentId) { myParentId = parentId; }

  public String getMessage() { return myMessage; }
}
