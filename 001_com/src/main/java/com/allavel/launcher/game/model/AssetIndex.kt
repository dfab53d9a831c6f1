package com.allavel.launcher.game.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The `assetIndex` reference of a version JSON. */
@Serializable
data class AssetIndexRef(
    val id: String,
    val sha1: String? = null,
    val size: Long? = null,
    val totalSize: Long? = null,
    val url: String,
)

/** An asset index file (`assets/indexes/<id>.json`): object name to hash and size. */
@Serializable
data class AssetIndex(
    val objects: Map<String, AssetObject> = emptyMap(),
    @SerialName("map_to_resources")
    val mapToResources: Boolean = false,
    val virtual: Boolean = false,
) {
    @Serializable
    data class AssetObject(
        val hash: String,
        val size: Long,
    )
}
