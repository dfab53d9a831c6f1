package com.allavel.launcher.features.cloudsync

/**
 * Decides the sync action for one item by comparing the local content,
 * the remote entry and the last synced base.
 */
object SyncEngine {
    /**
     * @param local  current content hash of the local file; null = absent.
     * @param remote the remote entry; null = absent remotely.
     * @param base   what we last synced; null = never synced (new item).
     * @param autoApply whether a remote-side-only change may be applied
     *   silently.
     */
    fun decide(
        local: String?,
        remote: SyncItem?,
        base: SyncBase?,
        autoApply: Boolean,
    ): SyncAction = when {
        local == null && remote == null -> SyncAction.NOTHING
        local != null && remote == null ->
            // Missing remotely: keep local and push it.
            SyncAction.UPLOAD
        // Only reached with remote present.
        local == null -> {
            // Missing locally: a tracked item is left alone, a new one is pulled or offered.
            if (base != null) SyncAction.NOTHING
            else if (autoApply) SyncAction.DOWNLOAD else SyncAction.OFFER
        }
        // Every case with remote null is handled above, so remote!! cannot throw here; moving this
        // branch higher would break that.
        local == remote!!.sha256 -> SyncAction.IN_SYNC
        base == null -> SyncAction.CONFLICT // two different things, never compared before
        else -> {
            val localChanged = local != base.localSha
            // Local change is judged by content hash, but remote change only by revision.
            val remoteChanged = remote.revision != base.revision
            when {
                localChanged && !remoteChanged -> SyncAction.UPLOAD
                // Without autoApply, a remote-only change comes back as CONFLICT rather than
                // OFFER.
                !localChanged && remoteChanged ->
                    if (autoApply) SyncAction.DOWNLOAD else SyncAction.CONFLICT
                !localChanged -> SyncAction.IN_SYNC // neither side changed since base
                else -> SyncAction.CONFLICT
            }
        }
    }
}
