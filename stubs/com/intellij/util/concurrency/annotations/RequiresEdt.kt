// Stand-in of CLion for running the Makefile plug-in outside it: the @RequiresEdt marker.
package com.intellij.util.concurrency.annotations

/**
 * Marker only: nothing asserts the event dispatch thread here, unlike the platform annotation.
 */
annotation class RequiresEdt
