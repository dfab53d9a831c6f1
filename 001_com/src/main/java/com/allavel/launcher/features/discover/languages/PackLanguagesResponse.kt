/*
 * Serializable payload: a threshold defaulting to 0.9 and string-keyed entries, empty by default.
 */
package com.allavel.launcher.features.discover.languages

import kotlinx.serialization.Serializable

@Serializable
data class PackLanguagesResponse(
    val threshold: Double = 0.9,
    val items: Map<String, PackLanguagesDto> = emptyMap(),
)
