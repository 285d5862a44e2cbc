@file:JvmName("MkStrings")

package com.jetbrains.cidr.cpp.makefile.text

/** Returns the line with all `\`-continued fragments joined, or null if the line fragment ends with `\` */
fun StringBuilder.getUnwrappedLineOrNull(lineFragment: String): String? {
    // Example: "a \" returns null and buffers "a "; then "b" returns "a b" and clears the buffer.
    return if (lineFragment.endsWith('\\')) {
        append(lineFragment, 0, lineFragment.length - 1)
        null
    } else if (isNotEmpty()) append(lineFragment).toString().also { clear() }
    else lineFragment
}
