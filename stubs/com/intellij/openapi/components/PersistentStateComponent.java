// Stand-in of CLion for running the Makefile plug-in outside it: a component whose state the IDE stores (kept in memory here).
package com.intellij.openapi.components;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PersistentStateComponent<T> {
  @Nullable T getState();

  void loadState(@NotNull T state);
}
