// Stand-in of CLion for running the Makefile plug-in outside it: natural string order ("a2" < "a10").
package com.intellij.openapi.util.text

class NaturalComparator : Comparator<String> {
  override fun compare(s1: String, s2: String): Int {
    val a = CHUNK.findAll(s1).map { it.value }.toList()
    val b = CHUNK.findAll(s2).map { it.value }.toList()
    for (i in 0 until minOf(a.size, b.size)) {
      val x = a[i]
      val y = b[i]
      val c = if (x[0].isDigit() && y[0].isDigit()) {
        val nx = x.trimStart('0')
        val ny = y.trimStart('0')
        if (nx.length != ny.length) nx.length - ny.length else nx.compareTo(ny)
      }
      else x.compareTo(y, ignoreCase = true)
      if (c != 0) return c
    }
    return if (a.size != b.size) a.size - b.size else s1.compareTo(s2)
  }

  companion object {
    private val CHUNK = Regex("\\d+|\\D+")

    @JvmField
    val INSTANCE = NaturalComparator()
  }
}
