// Stand-in of CLion for running the Makefile plug-in outside it: a text field whose history is not kept.
package com.intellij.ui

import javax.swing.JTextField

/**
 * propertyName is ignored and no history is kept, unlike the platform class.
 */
class TextFieldWithStoredHistory(propertyName: String) : JTextField() {
  fun setTextAndAddToHistory(text: String?) {
    this.text = text
  }
}
