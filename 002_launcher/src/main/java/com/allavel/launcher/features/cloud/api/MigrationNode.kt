package com.allavel.launcher.features.cloud.api

/** One candidate node for a migration. */
data class MigrationNode(
    val uuid: String,
    val name: String,
    val region: String,
    /** Ping in milliseconds, or null. */
    val pingMs: Int?,
    val eligible: Boolean,
    /** The node the server runs on now. */
    val current: Boolean,
    /** Machine-readable reason, if any. */
    val reason: String?,
)
