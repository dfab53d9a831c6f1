package com.allavel.launcher.features.cloudsync

import kotlinx.serialization.Serializable

/** Last-synced state: the revision and the remote and local content hashes. */
@Serializable
data class SyncBase(val revision: Long, val remoteSha: String, val localSha: String)
