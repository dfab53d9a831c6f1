package com.allavel.launcher.features.home

import kotlinx.serialization.Serializable

/**
 * Missing keys decode as version 2 with no entries.
 */
@Serializable
private data class PatchNotesIndex(
    val version: Int = 2,
    val entries: List<PatchNote> = emptyList(),
)
