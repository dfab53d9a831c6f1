/*
 * Serializable data holder pairing a profile id with its name.
 */
package com.allavel.launcher.features.skins

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails unless both are present.
 */
@Serializable
internal data class MojangProfile(
    val id: String,
    val name: String,
)
