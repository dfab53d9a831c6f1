package com.allavel.launcher.features.ratings

import com.allavel.launcher.content.ContentProvider

/**
 * The project a rating is about; construction fails when [projectId] isn't a
 * valid id for [provider].
 */
data class RatingTarget(
    val provider: ContentProvider,
    val projectId: String,
) {
    init {
        // Every provider other than MODRINTH is checked against the CurseForge pattern, matching
        // the else branch of path.
        val valid =
            if (provider == ContentProvider.MODRINTH) {
                MODRINTH_ID.matches(projectId)
            } else {
                CURSEFORGE_ID.matches(projectId)
            }
        // Throws IllegalArgumentException, so no invalid target can exist; orNull turns that
        // failure into null, e.g. "032274" for CurseForge.
        require(valid) { "Not a $provider project id: $projectId" }
    }

    /** API path segment for this project: "modrinth/AANobbMI" / "curseforge/32274". */
    val path: String get() = (if (provider == ContentProvider.MODRINTH) "modrinth" else "curseforge") + "/" + projectId

    companion object {
        /** Modrinth ids are eight base62 characters. */
        private val MODRINTH_ID = Regex("^[A-Za-z0-9]{8}$")

        /** CurseForge mod ids are positive integers without leading zeros. */
        private val CURSEFORGE_ID = Regex("^[1-9][0-9]{0,9}$")

        /** The target for a tile, or null when its id can't back a rating. */
        fun orNull(provider: ContentProvider, projectId: String): RatingTarget? =
            runCatching { RatingTarget(provider, projectId) }.getOrNull()
    }
}
