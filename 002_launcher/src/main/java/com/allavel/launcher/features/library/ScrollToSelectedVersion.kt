package com.allavel.launcher.features.library

import androidx.compose.foundation.lazy.LazyListState
import com.allavel.launcher.game.model.ManifestVersion

private suspend fun scrollToSelectedVersion(
    visible: List<ManifestVersion>,
    listState: LazyListState,
    state: VersionPickerState,
) {
    val index = visible.indexOfFirst { it.id == state.minecraftVersion }
    // A missing selection gives -1, so only index 4 onward scrolls, leaving two rows above.
    if (index > 3) listState.scrollToItem(index - 2)
}
