package com.allavel.launcher.features.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.allavel.launcher.game.model.ManifestVersion

private class VersionItemContent(
    private val items: List<ManifestVersion>,
    private val state: VersionPickerState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val version = items[index]
        // Rows match the selection and latest release by id, and clicking writes that id to state,
        // which drives isSelected.
        VersionRow(
            version = version,
            isSelected = version.id == state.minecraftVersion,
            isLatest = version.id == state.latestRelease,
            onClick = { state.minecraftVersion = version.id },
        )
    }
}
