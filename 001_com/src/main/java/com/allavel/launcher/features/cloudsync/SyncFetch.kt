package com.allavel.launcher.features.cloudsync

/**
 * Returns the body and cloud revision for this kind and key.
 */
private suspend fun CloudSync.syncFetch(it: String, kind: SyncKind, key: String): Pair<String, Long> =
    client.get(it, kind, key)
