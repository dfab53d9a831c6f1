package com.allavel.launcher.features.cloudsync

/**
 * The base revision comes from the current remote item, not from the conflict entry.
 */
class ResolvePut(
    private val cloudSync: CloudSync,
    private val kind: SyncKind,
    private val conflict: SyncConflictEntry,
    private val local: LocalItem,
    private val current: SyncItem?,
) {
    // Without a current remote item the base revision is 0.
    suspend operator fun invoke(repo: String): PutResult =
        cloudSync.client.put(
            repo,
            kind,
            conflict.key,
            local.body,
            current?.revision ?: 0L,
            cloudSync.device,
        )
}
