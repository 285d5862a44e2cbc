package com.jetbrains.cidr.cpp.makefile.settings

internal class MakefileSettingsFacadeModulesClosure3(settings: MakefileProjectSettings) : (Set<String>?) -> Unit by settings::setModules
