package com.allavel.launcher.features.library

import androidx.compose.foundation.lazy.LazyListState

import com.allavel.launcher.game.model.ManifestVersion

/**
 * Scrolls so the selected version sits two rows below the top of the list, when it is further
 * down than the fourth row.
 */
internal suspend fun scrollToSelectedVersion(
    visible: List<ManifestVersion>,
    listState: LazyListState,
    state: VersionPickerState,
) {
    // Yields -1 when the selected version is not in the list, which never passes the check below.
    val index = visible.indexOfFirst { it.id == state.minecraftVersion }
    // For example, index 10 puts item 8 at the top.
    if (index > 3) listState.scrollToItem(index - 2)
}
