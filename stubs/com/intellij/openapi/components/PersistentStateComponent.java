// Stand-in of CLion for running the Makefile plug-in outside it: a component whose state the IDE stores (kept in memory here).
package com.intellij.openapi.components;

import org.jetbrains.annotations.NotNull;

public interface PersistentStateComponent<T> {
  T getState();

  void loadState(@NotNull T state);
}
