package com.allavel.launcher.features.collections

import com.allavel.launcher.core.modrinth.ModrinthCollection

/** A collection the user chose. */
sealed interface Picked {
    /**
     * One specific collection, as opposed to the followed-projects entry below.
     */
    data class Collection(
        val collection: ModrinthCollection,
    ) : Picked

    /** The all-projects-you-follow special entry. */
    data object Followed : Picked
}
