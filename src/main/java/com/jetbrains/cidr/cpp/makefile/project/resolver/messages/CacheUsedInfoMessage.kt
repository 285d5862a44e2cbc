/*
 * Informational message whose bundle text is formatted with the given commands count.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.jetbrains.cidr.cpp.makefile.MakefileBundle

class CacheUsedInfoMessage(commandsCount : Int) :
  ConstructorInfoMessage(MakefileBundle.message("cache.used.info.message", commandsCount))
