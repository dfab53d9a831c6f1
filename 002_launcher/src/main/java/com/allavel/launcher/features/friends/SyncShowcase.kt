/*
 * Wraps Showcase.sync so every call through here passes force as true.
 */
package com.allavel.launcher.features.friends

import com.allavel.launcher.core.AppServices

/**
 * Forced showcase sync.
 */
internal suspend fun syncShowcase(services: AppServices) {
    Showcase.sync(services, force = true)
}
