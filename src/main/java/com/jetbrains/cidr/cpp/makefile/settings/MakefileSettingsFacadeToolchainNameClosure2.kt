package com.jetbrains.cidr.cpp.makefile.settings

import kotlin.reflect.KMutableProperty0

internal class MakefileSettingsFacadeToolchainNameClosure2(settings: MakefileLocalSettings) : KMutableProperty0<String?> by settings::toolchainName
