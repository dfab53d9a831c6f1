package com.allavel.launcher.features.cloudsync

/**
 * local must be non-null, or this throws; a null r sends revision 0.
 */
private suspend fun CloudSync.syncPut(it: String, kind: SyncKind, key: String, local: LocalItem?, r: SyncItem?): PutResult =
    client.put(it, kind, key, local!!.body, r?.revision ?: 0L, device)
