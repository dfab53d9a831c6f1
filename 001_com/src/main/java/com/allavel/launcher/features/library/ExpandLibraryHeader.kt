/*
 * Expands the given collapsing header by delegating to its own expand method.
 */
package com.allavel.launcher.features.library

import com.allavel.launcher.ui.components.CollapsingHeaderState

fun expandLibraryHeader(headerState: CollapsingHeaderState) {
    headerState.expand()
}
