package com.jetbrains.cidr.cpp.makefile.io

import java.io.BufferedReader

/**
 * A sequence of the lines of [reader], each of them read by [readLineExt].
 *
 * @see Reader.useLines
 * @see BufferedReader.lineSequence
 */
internal class MkReaderLineSequence @JvmOverloads constructor(
	private val reader: BufferedReader,
	private val readLineExt: BufferedReader.() -> String? = BufferedReader::readLine,
) : Sequence<String>
{
	/**
	 * Every iterator reads from the same reader, so lines one iterator consumes are gone for any
	 * other.
	 */
	override fun iterator(): Iterator<String> = MkReaderLineIterator(reader, readLineExt)
}
