package com.allavel.launcher.game

import com.allavel.launcher.game.model.VersionJson

/**
 * A version resolved with its inheritance chain flattened.
 *
 * @param id requested version id (e.g. "1.20.1-forge-47.2.0")
 * @param merged final flattened version.json
 * @param chain chain from child to root
 */
data class ResolvedVersion(
    val id: String,
    val merged: VersionJson,
    val chain: List<VersionJson>,
) {
    /** Id of the root of the chain. */
    val rootId: String get() = chain.last().id

    /** Jar id: merged.jar ?: requested id */
    val jarId: String get() = merged.jar ?: id
}
