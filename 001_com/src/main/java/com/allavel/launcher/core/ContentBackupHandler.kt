package com.allavel.launcher.core

import com.allavel.launcher.features.worlds.worlds

/**
 * Hands an item the launcher is about to update to the autobackup service before the update runs.
 */
class ContentBackupHandler(private val services: AppServices) {
    suspend operator fun invoke(itemId: String) {
        // This call is not wrapped in runCatching, so a failing backup hook reaches the caller.
        services.worlds.autoBackups.beforeUpdate(itemId)
    }
}
