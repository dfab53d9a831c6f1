package com.allavel.launcher.features.cloud.api

/**
 * Identifies a server by its API id, its UUID and, when known, its numeric id.
 */
data class ServerRef(
    val apiId: String,
    val uuid: String,
    val numericId: Long?,
    val identifier: String = "",
) {
    /** The numeric id; throws if the server has none. */
    val numeric: Long
        get() = numericId
            ?: error("Server $apiId has no numeric id")
}
