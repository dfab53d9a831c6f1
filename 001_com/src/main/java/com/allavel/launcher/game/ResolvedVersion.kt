package com.allavel.launcher.game

import com.allavel.launcher.game.model.VersionJson

/** A version's merged json plus its full parent chain (child-first). */
data class ResolvedVersion(
    val id: String,
    val merged: VersionJson,
    val chain: List<VersionJson>,
) {
    /**
     * Chain is child-first, so its last element is the root ancestor. Throws if chain is empty.
     */
    val rootId: String get() = chain.last().id
    /** The jar named by the merged json, else this version's own id. */
    val jarId: String get() = merged.jar ?: id
}
