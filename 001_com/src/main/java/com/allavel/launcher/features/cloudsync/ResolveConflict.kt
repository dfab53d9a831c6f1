package com.allavel.launcher.features.cloudsync

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import kotlinx.coroutines.coroutineScope

// Conflict resolution. Two arms:
//  - "Use the one in the cloud": overwrite the local copy with the cloud copy (for an instance,
//    only the cloud revision is recorded as the new base).
//  - "Use this PC's": push the local copy up against the current cloud revision.
private suspend fun CloudSync.resolveConflict(conflict: SyncConflictEntry, useThisPc: Boolean): CloudSyncState =
    coroutineScope {
        // Throws NoSuchElementException if conflict.kind matches no SyncKind id.
        val kind = SyncKind.entries.first { it.id == conflict.kind }
        val baseKey = "${kind.id}/${conflict.key}"
        val local = localItems(kind).find { it.key == conflict.key }
        // The listing is read fresh, so a push is checked against the cloud revision as it is now.
        val cloud = auth.authorized { currentListing(it) }
            .items.find { it.kind == kind.id && it.key == conflict.key }
        if (useThisPc) {
            // Push the local copy up against the current cloud revision (0 if it's gone).
            if (local == null) throw UserFacingException(UiText.of(CloudSyncStrings.localGone))
            when (val result = auth.authorized { client.put(it, kind, conflict.key, local.body, cloud?.revision ?: 0L, device) }) {
                is PutResult.Ok -> setBase(baseKey, SyncBase(result.item.revision, result.item.sha256, local.sha))
                is PutResult.Conflict -> throw UserFacingException(UiText.of(CloudSyncStrings.changedAgain))
            }
        } else {
            // Use the cloud copy: overwrite the local one.
            if (cloud == null) throw UserFacingException(UiText.of(CloudSyncStrings.cloudGone))
            if (kind == SyncKind.INSTANCE) {
                setBase(baseKey, SyncBase(cloud.revision, cloud.sha256, local?.sha ?: ""))
            } else {
                val (body, rev) = auth.authorized { client.get(it, kind, conflict.key) }
                applyLocal(kind, conflict.key, body)
                // The local hash is read back after applyLocal rather than taken from body; if the
                // item isn't found, the body hash is used.
                setBase(baseKey, SyncBase(rev, SyncManifests.sha256(body), localItems(kind).find { it.key == conflict.key }?.sha ?: SyncManifests.sha256(body)))
            }
        }
        // This is reached only when no branch threw, so a failed resolution leaves the conflict
        // listed.
        store.update { s -> s.copy(conflicts = s.conflicts.filterNot { it.kind == conflict.kind && it.key == conflict.key }) }
    }
