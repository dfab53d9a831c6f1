package com.allavel.launcher.features.cloudsync

import kotlinx.serialization.Serializable

/** Cloud-backup usage summary. */
@Serializable
data class SyncUsage(
    val bytes: Long = 0,
    val items: Int = 0,
)
