// Stand-in of CLion for running the Makefile plug-in outside it: something the IDE can navigate to.
package com.intellij.pom

interface Navigatable
