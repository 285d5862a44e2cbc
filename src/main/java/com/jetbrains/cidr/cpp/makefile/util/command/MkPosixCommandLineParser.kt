package com.jetbrains.cidr.cpp.makefile.util.command

/**
 * Splits a command the way a POSIX shell splits words: blanks separate arguments, `'…'` is literal,
 * in `"…"` a backslash escapes only `$`, `` ` ``, `"`, `\`, and outside quotes a backslash escapes any character.
 */
object MkPosixCommandLineParser : MkCommandLineParser {
  override fun MkRawCommand.toParsedArgs(): MkParsedArgsEx =
    MkParsedArgsEx(split(value).map(::MkParsedArg), startTerminator, endTerminator)

  internal fun split(command: String): List<String> {
    val args = mutableListOf<String>()
    val current = StringBuilder()
    var inWord = false
    var i = 0
    while (i < command.length) {
      val c = command[i]
      when {
        c == ' ' || c == '\t' || c == '\n' -> {
          if (inWord) args += current.toString()
          current.clear()
          inWord = false
        }
        c == '\'' -> {
          val end = command.indexOf('\'', i + 1).let { if (it < 0) command.length else it }
          current.append(command, i + 1, end)
          inWord = true
          i = end
        }
        c == '"' -> {
          inWord = true
          i++
          while (i < command.length && command[i] != '"') {
            if (command[i] == '\\' && i + 1 < command.length && command[i + 1] in "$`\"\\") i++
            current.append(command[i])
            i++
          }
        }
        c == '\\' && i + 1 < command.length -> {
          current.append(command[++i])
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
