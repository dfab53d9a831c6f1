package com.allavel.launcher.features.modules

import com.allavel.launcher.features.modules.market.MarketModule
import com.allavel.launcher.i18n.UiText

/** Load state of a module detail: loading, loaded, not found, or failed with a message. */
internal sealed interface DetailLoad {
    data object Loading : DetailLoad
    data class Loaded(val module: MarketModule, val ownerLive: Boolean) : DetailLoad
    /**
     * Not found is its own state, separate from Failed, and carries no message.
     */
    data object Missing : DetailLoad
    data class Failed(val message: UiText) : DetailLoad
}
