package com.allavel.launcher.features.cloudsync

import kotlinx.serialization.Serializable

/** What the last sync established for one key. */
@Serializable
data class SyncBase(
    val revision: Long,
    /** Remote sha recorded at the last sync. */
    val remoteSha: String,
    /** Local sha recorded at the last sync. */
    val localSha: String,
)
