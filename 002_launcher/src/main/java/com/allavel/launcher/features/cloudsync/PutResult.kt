package com.allavel.launcher.features.cloudsync

/** Result of uploading a sync item. */
sealed interface PutResult {
    /** Uploaded. [item] is the stored item. */
    data class Ok(val item: SyncItem) : PutResult

    /**
     * The item changed on the server in the meantime. [current] is the
     * server's copy, or null when there is none.
     */
    data class Conflict(val current: SyncItem?) : PutResult
}
