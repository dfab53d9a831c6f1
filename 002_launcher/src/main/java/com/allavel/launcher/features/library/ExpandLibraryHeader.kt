package com.allavel.launcher.features.library

import com.allavel.launcher.ui.components.CollapsingHeaderState

/**
 * Expands the header unconditionally, whatever its current collapse state.
 */
internal fun expandLibraryHeader(headerState: CollapsingHeaderState) {
    headerState.expand()
}
