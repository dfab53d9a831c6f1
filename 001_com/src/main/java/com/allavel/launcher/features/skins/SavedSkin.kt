/*
 * Immutable, kotlinx-serializable record of one saved skin's id, name, variant, file and add time.
 */
package com.allavel.launcher.features.skins

import kotlinx.serialization.Serializable

@Serializable
data class SavedSkin(
    val id: String,
    val name: String,
    val variant: SkinVariant,
    val file: String,
    val addedAt: Long,
)
