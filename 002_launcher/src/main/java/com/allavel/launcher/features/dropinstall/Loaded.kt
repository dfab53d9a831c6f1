package com.allavel.launcher.features.dropinstall

import com.allavel.launcher.i18n.UiText

/** Tilstanden til innlastingen av en analyse. */
internal sealed interface Loaded {
    /**
     * Loading has no fields and is one shared instance.
     */
    data object Loading : Loaded
    data class Ready(val analysis: DropAnalysis) : Loaded
    data class Failed(val error: UiText) : Loaded
}
