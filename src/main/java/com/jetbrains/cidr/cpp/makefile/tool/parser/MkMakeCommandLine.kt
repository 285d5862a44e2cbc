/*
 * Holds parsed make command-line parts in order and turns them back into argument strings.
 * filterNot drops switches of chosen kinds and keeps all other parts, and rebuildCommandLine joins
 * runs of short switches behind a dash into one argument.
 */
package com.jetbrains.cidr.cpp.makefile.tool.parser

data class MkMakeCommandLine(val parts: List<MkMakeCommandLinePart>) {

  fun getSwitches(): List<MkMakeCommandLineSwitchPart> {
    return parts.filterIsInstance<MkMakeCommandLineSwitchPart>()
  }

  fun filterNot(kinds: List<MkMakeCommandLineSwitchPart.Kind>): MkMakeCommandLine {
    return MkMakeCommandLine(parts.filterNot {
      it is MkMakeCommandLineSwitchPart && it.kind in kinds
    })
  }

  /**
   * For Dash, Short("k"), Short("s"), TargetOrEnv("all"), the dash and both letters are buffered
   * until the target flushes them, giving ["-ks", "all"].
   */
  fun rebuildCommandLine(): List<String> {
    val result = ArrayList<String>(parts.size)
    var dash: MkMakeCommandLineDashPart? = null
    val shortSwitches = ArrayList<String>()

    // Joins the collected short switches into one argument, prefixed with "-" if a dash preceded them
    fun dumpShortSwitches() {
      if (shortSwitches.isNotEmpty()) {
        val parameters = shortSwitches.joinToString("")
        result += if (dash == null) parameters else "-$parameters"
      }
      dash = null
      shortSwitches.clear()
    }

    for (part in parts) {
      if (part !is MkMakeCommandLineShortSwitchPart) {
        dumpShortSwitches()
      }

      when {
        part is MkMakeCommandLineDashPart -> {
          dash = part
        }
        // Parts with empty text add nothing, so the text[0] reads below never see an empty list.
        part.text.isEmpty() -> {
          // do nothing
        }
        part is MkMakeCommandLineShortSwitchPart -> {
          shortSwitches += part.text[0]
          // A short switch with extra text flushes its group at once, so the extra elements follow
          // as separate arguments, e.g. ["-j", "4"].
          if (part.text.size > 1) {
            dumpShortSwitches()
            result += part.text.subList(1, part.text.size)
          }
        }
        else -> {
          result += part.text[0]
          if (part.text.size > 1) {
            result += part.text.subList(1, part.text.size)
          }
        }
      }
    }
    dumpShortSwitches()
    return result
  }
}
