package com.jetbrains.cidr.cpp.makefile.settings

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.MakefileUtil

//todo multiple projects
internal fun obtainProjectSettings(
    project: Project,
    projectPath: String? = null
): MakefileProjectSettings {
    return (if (projectPath != null) {
        MakefileUtil.linkedProjectSettings(project, projectPath)
        ?: MakefileUtil.linkedProjectSettings(project).firstOrNull()
    } else {
        MakefileUtil.linkedProjectSettings(project).firstOrNull()
    }
            ?: MakefileProjectSettings.default().apply { externalProjectPath = project.basePath })
        .clone() as MakefileProjectSettings
}
