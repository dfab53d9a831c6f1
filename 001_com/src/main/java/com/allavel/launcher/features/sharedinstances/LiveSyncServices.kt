package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.core.AppServices

/**
 * The live sync service, built on first use. Building it registers its before-launch hook with the launcher.
 */
val AppServices.liveSync: LiveSyncService
    get() =
        feature(LiveSyncService::class) {
            // The hook is added inside the builder, so it registers only when the service is
            // built.
            LiveSyncService(this).also { live ->
                launcher.beforeGameStart.add { instance, _ -> live.beforeLaunch(instance) }
            }
        }
