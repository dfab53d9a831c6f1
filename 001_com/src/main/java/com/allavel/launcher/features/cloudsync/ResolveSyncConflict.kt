package com.allavel.launcher.features.cloudsync

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.toUiText

/**
 * Resolve a recorded [entry] conflict, notifying on failure. Any [Throwable] thrown by
 * [CloudSync.resolve] is reported through the notifier.
 */
suspend fun resolveSyncConflict(sync: CloudSync, entry: SyncConflictEntry, mine: Boolean, services: AppServices) {
    // Failures stop here, so the caller cannot tell from this call whether the conflict was
    // resolved.
    runCatching { sync.resolve(entry, mine) }
        .onFailure { services.notifier.error(it.toUiText()) }
}
