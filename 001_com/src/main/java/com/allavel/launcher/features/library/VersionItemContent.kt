package com.allavel.launcher.features.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.allavel.launcher.game.model.ManifestVersion

/**
 * The content slot for one row of the flat version list.
 */
internal class VersionItemContent(
    private val items: List<ManifestVersion>,
    private val state: VersionPickerState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in items.
        val version = items[index]
        // Keyed on state and version, so the same handler object is reused across recompositions
        // until either one changes.
        VersionRow(
            version = version,
            isSelected = version.id == state.minecraftVersion,
            isLatest = version.id == state.latestRelease,
            onClick = remember(state, version) { VersionClickHandler(state, version) },
        )
    }
}
