package com.allavel.launcher.features.cloudsync

/** A cloud profile as the user sees it. */
data class RemoteInstance(val key: String, val item: SyncItem)
