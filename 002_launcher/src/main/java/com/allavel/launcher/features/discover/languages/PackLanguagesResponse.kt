package com.allavel.launcher.features.discover.languages

import kotlinx.serialization.Serializable

/** Pack-languages response body; [items] is keyed by pack id. */
@Serializable
data class PackLanguagesResponse(
    val threshold: Double = 0.9,
    val items: Map<String, PackLanguagesDto> = emptyMap(),
)
