// Stand-in of CLion for running the Makefile plug-in outside it: text helpers.
package com.intellij.util.text

import java.text.SimpleDateFormat
import java.util.Date

fun String?.nullize(nullizeSpaces: Boolean = false): String? =
  if (this == null || isEmpty() || (nullizeSpaces && isBlank())) null else this

object DateFormatUtil {
  @JvmStatic
  fun formatTimeWithSeconds(time: Long): String = SimpleDateFormat("HH:mm:ss").format(Date(time))
}
