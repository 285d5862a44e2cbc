// Stand-in of CLion for running the Makefile plug-in outside it: splitting and joining command-line parameters.
package com.intellij.util.execution

object ParametersListUtil {
  /** Splits on whitespace; "..." and '...' group (quotes removed), a backslash before a quote makes it literal. */
  fun parse(parameters: String): List<String> {
    val result = mutableListOf<String>()
    val current = StringBuilder()
    var hasToken = false
    var quote: Char? = null
    var i = 0
    while (i < parameters.length) {
      val c = parameters[i++]
      when {
        c == '\\' && quote != '\'' && i < parameters.length && parameters[i] in "\"'" ->
          current.append(parameters[i++]).also { hasToken = true }
        quote != null -> if (c == quote) quote = null else current.append(c)
        c == '"' || c == '\'' -> { quote = c; hasToken = true }
        c.isWhitespace() -> if (hasToken) {
          result += current.toString()
          current.setLength(0)
          hasToken = false
        }
        else -> { current.append(c); hasToken = true }
      }
    }
    if (hasToken) result += current.toString()
    return result
  }

  /** Joins with spaces, double-quoting the parameters that are empty or hold whitespace or quotes. */
  fun join(parameters: List<String>): String = parameters.joinToString(" ") {
    if (it.isEmpty() || it.any { c -> c.isWhitespace() || c == '"' || c == '\'' }) "\"" + it.replace("\"", "\\\"") + "\"" else it
  }
}
