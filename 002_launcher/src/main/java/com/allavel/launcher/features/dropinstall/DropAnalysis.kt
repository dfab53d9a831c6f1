package com.allavel.launcher.features.dropinstall

import com.allavel.launcher.i18n.UiText

/**
 * Result of analysing the dropped paths for one destination: destination info, the candidate items,
 * whether a shader loader is needed, an optional Iris offer, whether the target server is running,
 * and an optional lookup error.
 */
data class DropAnalysis(
    val destination: DropDestination,
    val targetName: String,
    val items: List<DropItem>,
    val needsShaderLoader: Boolean = false,
    val iris: IrisOffer? = null,
    val serverRunning: Boolean = false,
    val lookupError: UiText? = null,
) {
    /**
     * Recomputed on each access from items; modpacks with installable false are left out, so this
     * may be empty while items holds modpacks.
     */
    val modpacks: List<DropItem> get() = items.filter { it.kind == DropKind.MODPACK && it.installable }
}
