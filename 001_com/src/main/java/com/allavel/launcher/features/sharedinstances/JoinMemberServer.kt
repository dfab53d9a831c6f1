package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.instances.Instance

/** Join the given live server for a member instance. */
internal suspend fun joinMemberServer(live: LiveSyncService, instance: Instance, server: ServerAddress) { live.joinServer(instance.id, server) }
