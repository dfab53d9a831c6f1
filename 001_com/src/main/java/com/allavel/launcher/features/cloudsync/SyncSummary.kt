package com.allavel.launcher.features.cloudsync

/** What one "Sync now" run did: items uploaded, downloaded, in conflict, offered and failed. */
data class SyncSummary(
    val uploaded: Int,
    val downloaded: Int,
    val conflicts: Int,
    val offered: Int,
    val failed: Int,
)
