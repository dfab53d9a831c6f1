/*
 * Asks StorageService for a cleanup plan, passing the backup-days count read from the Compose
 * state when called.
 */
package com.allavel.launcher.features.storage

import androidx.compose.runtime.MutableIntState

internal suspend fun storageScreenPreview(
    storage: StorageService,
    action: CleanupAction,
    backupDays: MutableIntState,
): CleanupPlan {
    return storage.plan(action, backupDays.intValue)
}
