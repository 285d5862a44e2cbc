/*
 * Thin Path and URL extensions that delegate to java.nio.file Files and Paths, so callers can test
 * existence, file kind, executability and name patterns with member-style calls.
 */
@file:JvmName("MkPathUtils")

package com.jetbrains.cidr.cpp.makefile.io

import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Passes no LinkOption, so symbolic links are followed.
 */
internal val Path.exists get() = exists()

internal fun Path.exists(vararg options: LinkOption) = Files.exists(this, *options)

internal fun Path.isDirectory() = Files.isDirectory(this)

internal fun Path.isRegularFile(): Boolean = isRegularFile(*emptyArray<LinkOption>())

internal fun Path.isRegularFile(vararg options: LinkOption) = Files.isRegularFile(this, *options)

internal fun Path.isExecutable() = Files.isExecutable(this)

/**
 * The whole last name element must match the regex, not just part of it.
 */
internal fun Path.fileNameMatches(regex: Regex) =
	@Suppress("BooleanMethodIsAlwaysInverted")
	fileName.toString().matches(regex)

internal fun URL.toPath(): Path = toURI().toPath()

internal fun URI.toPath(): Path = Paths.get(this)
