/*
 * Wraps a BufferedReader as a one-pass line iterator: hasNext reads one line ahead with the
 * supplied read function and caches it, and next hands out that line and clears the cache.
 */
package com.jetbrains.cidr.cpp.makefile.io

import java.io.BufferedReader
import java.io.IOException

/**
 * Iterates over the lines of [reader], each of them read by [readLineExt].
 *
 * It's used by [MkReaderLineSequence].
 */
internal class MkReaderLineIterator @JvmOverloads constructor(
	private val reader: BufferedReader,
	private val readLineExt: BufferedReader.() -> String? = BufferedReader::readLine,
) : Iterator<String>
{
	private var nextLine: String? = null
	/**
	 * Set once the read function returns null, so later hasNext calls never read again.
	 */
	private var eof = false

	@Throws(IOException::class)
	override operator fun hasNext(): Boolean
	{
		if (nextLine == null && !eof) {
			nextLine = readLineExt.invoke(reader)
			if (nextLine == null) eof = true
		}
		return nextLine != null
	}

	@Throws(NoSuchElementException::class)
	override operator fun next(): String
	{
		if (!hasNext()) throw NoSuchElementException()
		try {
			return nextLine!!
		} finally {
			nextLine = null
		}
	}
}
