package com.allavel.launcher.features.storage

import androidx.compose.runtime.MutableIntState

/**
 * Reads backupDays once per call, so later changes need another call.
 */
inline fun previewCleanupPlan(storage: StorageService, action: CleanupAction, backupDays: MutableIntState): CleanupPlan {
    return storage.plan(action, backupDays.intValue)
}
