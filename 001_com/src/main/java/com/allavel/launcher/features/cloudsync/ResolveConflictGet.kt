package com.allavel.launcher.features.cloudsync

/**
 * Reads the conflicting entry by its key under the configured kind, from whichever repo is passed.
 */
class ResolveConflictGet(
    private val cloudSync: CloudSync,
    private val kind: SyncKind,
    private val conflict: SyncConflictEntry,
) {
    suspend operator fun invoke(repo: String): Pair<String, Long> =
        cloudSync.client.get(repo, kind, conflict.key)
}
