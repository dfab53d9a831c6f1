package com.allavel.launcher.features.servers.api

import kotlinx.serialization.Serializable

/** Screenshot ilustrativo: `{ "url": "...", "filename": "..." }`. */
@Serializable
data class AnyServerScreenshot(
    val url: String? = null,
    val filename: String? = null,
)
