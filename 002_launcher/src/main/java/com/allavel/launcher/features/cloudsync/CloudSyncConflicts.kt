package com.allavel.launcher.features.cloudsync

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.toUiText

/**
 * Applies one conflict resolution and shows any failure on the UI
 * notifier.
 */
suspend fun resolveConflict(
    sync: CloudSync,
    entry: SyncConflictEntry,
    keepLocal: Boolean,
    services: AppServices,
) {
    // Failures go to the notifier and are not rethrown, so the caller carries on either way.
    runCatching { sync.resolve(entry, keepLocal) }.onFailure { failure ->
        services.notifier.error(failure.toUiText())
    }
}
