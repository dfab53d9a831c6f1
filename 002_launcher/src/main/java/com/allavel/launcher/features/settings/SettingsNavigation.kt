package com.allavel.launcher.features.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.allavel.launcher.ui.shell.Navigator

/** Current settings detail; retained while the hub is briefly absent from composition. */
object SettingsNavigation {
    /**
     * This starts at the first section, APPEARANCE, and is observable state so readers recompose
     * on change.
     */
    var selected: SettingsSection by mutableStateOf(SettingsSection.entries.first())
        private set

    /**
     * A null or unknown id falls back to the first section.
     */
    fun open(id: String?) { selected = SettingsSection.resolve(id) }

    fun select(section: SettingsSection) { selected = section }
}

/**
 * Opens the settings hub on the section [sectionId] (a [SettingsLinks] id; null or unknown
 * opens the first section).
 */
fun SettingsFeature.open(navigator: Navigator, sectionId: String?) {
    SettingsNavigation.open(sectionId)
    navigator.selectSection(id)
}
