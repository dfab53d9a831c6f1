package com.allavel.launcher.features.cloudsync

/**
 * Always fetches the INSTANCE kind and returns the body and revision.
 */
private suspend fun CloudSync.restoreFetch(it: String, key: String): Pair<String, Long> =
    client.get(it, SyncKind.INSTANCE, key)
