@file:JvmName("MkReaders")

package com.jetbrains.cidr.cpp.makefile.io

import java.io.BufferedReader
import java.io.IOException
import java.io.Reader
import kotlin.sequences.constrainOnce

/**
 * Reads a (possibly continued) line from the underlying reader.
 *
 * Makefile syntax uses backslash to denote that a single logical line
 * continues on subsequent lines.
 *
 * Note that the trailing backslash is dropped and the lines are joined
 * without inserting any whitespace between them.
 */
@Throws(IOException::class)
fun BufferedReader.readBackslashContinuedLine(): String?
{
	val line = readLine() ?: return null
	// For example "CFLAGS = -O2 \" followed by "-g" yields "CFLAGS = -O2 -g"; the space comes from
	// the first line.
	if (!line.endsWith(LINE_CONTINUATION)) return line
	return buildString {
		append(line, 0, line.length - 1)
		// Each continued physical line adds one level of recursion; a backslash on the last line
		// is simply dropped.
		readBackslashContinuedLine()?.let { plusAssign(it) }
	}
}

/**
 * Appends [s] to this builder.
 */
operator fun StringBuilder.plusAssign(s: String?)
{
	append(s)
}

/**
 * Like [kotlin.io.useLines], but the lines are read with [readLineExt].
 *
 * Passes the lazily constructed sequence of lines of this reader to [block].
 *
 * By default [the default line reading function][BufferedReader.readLine]
 * is used, but a special line reading logic can be specified via [readLineExt].
 *
 * The reader is closed when [block] finishes execution, either normally or with exception,
 * so the sequence must not be used outside of [block].
 *
 * @see BufferedReader.readBackslashContinuedLine
 * @see BufferedReader.lineSequence
 */
@JvmOverloads
@Throws(IOException::class)
internal inline fun <T> Reader.useLines(
	noinline readLineExt: BufferedReader.() -> String? = BufferedReader::readLine,
	block: (Sequence<String>) -> T
): T =
	buffered().use {
		// The sequence must be fully used inside block, because use closes the reader on return.
		block(it.lineSequence(readLineExt))
	}

/**
 * Like [kotlin.io.lineSequence], but the lines are read with [readLineExt].
 *
 * Returns a sequence of (potentially continued) lines.
 *
 * Note that the returned sequence can be iterated only once.
 *
 * By default [the default line reading function][BufferedReader.readLine]
 * is used, but a special line reading logic can be specified via [readLineExt].
 *
 * @see Reader.useLines
 * @see BufferedReader.readBackslashContinuedLine
 */
@JvmOverloads
internal fun BufferedReader.lineSequence(
	readLineExt: BufferedReader.() -> String? = BufferedReader::readLine
): Sequence<String> =
	MkReaderLineSequence(this, readLineExt).constrainOnce()

internal const val LINE_CONTINUATION: Char = '\\'
