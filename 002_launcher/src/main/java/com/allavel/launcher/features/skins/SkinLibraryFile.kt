/*
 * Serializable container for the list of saved skins.
 */
package com.allavel.launcher.features.skins

import kotlinx.serialization.Serializable

/**
 * The empty default lets decoding accept input without a skins field.
 */
@Serializable
data class SkinLibraryFile(val skins: List<SavedSkin> = emptyList())
