package com.jetbrains.cidr.cpp.makefile.settings

import kotlin.reflect.KMutableProperty0

internal class MakefileSettingsFacadeSwitchesClosure2(settings: MakefileProjectSettings) : KMutableProperty0<String> by settings::switches
