// Stand-in of CLion for running the Makefile plug-in outside it: the text an empty component shows.
package com.intellij.util.ui;

public class StatusText {
  private String text = "";

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text == null ? "" : text;
  }
}
