package com.allavel.launcher.features.skins

import kotlinx.serialization.Serializable

/** Serializable wrapper for the skin library. */
@Serializable
data class SkinLibraryFile(
    val skins: List<SavedSkin> = emptyList(),
)
