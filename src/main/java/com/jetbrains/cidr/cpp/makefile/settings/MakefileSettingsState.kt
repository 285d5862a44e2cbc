/*
 * Holds the persisted set of linked Makefile project settings, serialized as a collection of
 * MakefileProjectSettings elements. Equality and hashing depend only on that set.
 */
package com.jetbrains.cidr.cpp.makefile.settings

import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings
import com.intellij.util.xmlb.annotations.XCollection

class MakefileSettingsState : AbstractExternalSystemSettings.State<MakefileProjectSettings> {

    private var mySettings: MutableSet<MakefileProjectSettings>? = hashSetOf()
    @XCollection(elementTypes = [MakefileProjectSettings::class])
    override fun getLinkedExternalProjectsSettings(): MutableSet<MakefileProjectSettings>? = mySettings

    override fun setLinkedExternalProjectsSettings(settings: MutableSet<MakefileProjectSettings>?) {
        this.mySettings = settings
    }

    /**
     * Builds a fresh state holding each entry's migrate() result, and a null set yields an empty
     * one. Results are added to a hash set, so migrated entries that are equal collapse into one.
     */
    fun migrate(): MakefileSettingsState {
        return MakefileSettingsState().also { newState ->
            newState.mySettings?.addAll(mySettings?.map { it.migrate() }.orEmpty())
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MakefileSettingsState

        if (mySettings != other.mySettings) return false

        return true
    }

    override fun hashCode(): Int {
        return mySettings?.hashCode() ?: 0
    }
}
