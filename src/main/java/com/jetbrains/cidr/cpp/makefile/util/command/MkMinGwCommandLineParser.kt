package com.jetbrains.cidr.cpp.makefile.util.command

/**
 * Splits a command the way a Windows program splits its command line (the Microsoft C runtime rules):
 * blanks separate arguments, `"` groups, and backslashes are literal unless they precede a `"`
 * (2n backslashes + `"` give n backslashes and toggle quoting, 2n+1 give n backslashes and a literal `"`).
 */
object MkMinGwCommandLineParser : MkCommandLineParser {
  override fun MkRawCommand.toParsedArgs(): MkParsedArgsEx =
    MkParsedArgsEx(split(value).map(::MkParsedArg), startTerminator, endTerminator)

  internal fun split(command: String): List<String> {
    val args = mutableListOf<String>()
    val current = StringBuilder()
    var inWord = false
    var quoted = false
    var i = 0
    while (i < command.length) {
      val c = command[i]
      when {
        (c == ' ' || c == '\t') && !quoted -> {
          if (inWord) args += current.toString()
          current.clear()
          inWord = false
        }
        c == '\\' -> {
          var backslashes = 0
          while (i < command.length && command[i] == '\\') {
            backslashes++
            i++
          }
          if (i < command.length && command[i] == '"') {
            repeat(backslashes / 2) { current.append('\\') }
            if (backslashes % 2 == 1) current.append('"') else quoted = !quoted
          }
          else {
            repeat(backslashes) { current.append('\\') }
            i--
          }
          inWord = true
        }
        c == '"' -> {
          // Inside quotes, a doubled quote is a literal quote
          if (quoted && i + 1 < command.length && command[i + 1] == '"') {
            current.append('"')
            i++
          }
          else quoted = !quoted
          inWord = true
        }
        else -> {
          current.append(c)
          inWord = true
        }
      }
      i++
    }
    if (inWord) args += current.toString()
    return args
  }
}
