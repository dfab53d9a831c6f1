package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.instances.Instance

/** Run a manual live sync for a member instance; any failure is ignored. */
internal suspend fun runMemberLiveSync(live: LiveSyncService, instance: Instance) { runCatching { live.runOne(instance.id, LiveTrigger.MANUAL, true) } }
