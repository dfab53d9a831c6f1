package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.instances.Instance

/**
 * Runs the live sync engine for the instance with the before-launch trigger.
 */
@Suppress("UNUSED")
private suspend fun LiveSyncService.beforeLaunchOutcome(instance: Instance): LiveOutcome =
    engine.run(instance.id, LiveTrigger.BEFORE_LAUNCH)
