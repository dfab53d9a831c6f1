/*
 * A local sync item; sha hashes body once, on first read.
 */
package com.allavel.launcher.features.cloudsync

data class LocalItem(
    val key: String,
    val title: String,
    val body: String,
) {
    val sha: String by lazy { SyncManifests.sha256(body) }
}
