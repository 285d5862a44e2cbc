// Stand-in of CLion for running the Makefile plug-in outside it: a state component holding a BaseState.
package com.intellij.openapi.components;

import org.jetbrains.annotations.NotNull;

public abstract class SimplePersistentStateComponent<T extends BaseState> implements PersistentStateComponent<T> {
  private T state;

  protected SimplePersistentStateComponent(@NotNull T state) {
    this.state = state;
  }

  @Override
  public @NotNull T getState() {
    return state;
  }

  @Override
  public void loadState(@NotNull T state) {
    this.state = state;
  }
}
