/*
 * Holds one pack version's identifiers and display fields; author and icon may be null.
 */
package com.allavel.launcher.features.friends

data class VerifiedPack(
    val versionId: String,
    val versionNumber: String,
    val projectId: String,
    val title: String,
    val author: String?,
    val iconUrl: String?,
)
