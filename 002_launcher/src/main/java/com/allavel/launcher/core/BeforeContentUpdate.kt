package com.allavel.launcher.core

import com.allavel.launcher.features.worlds.worlds

/**
 * Backs up the instance's worlds before its content is updated.
 */
internal suspend fun beforeContentUpdate(services: AppServices, id: String) {
    // Not wrapped in runCatching, so a failed backup throws to the caller.
    services.worlds.autoBackups.beforeUpdate(id)
}
