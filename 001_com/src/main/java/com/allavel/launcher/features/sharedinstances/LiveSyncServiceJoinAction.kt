package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.features.servers.protocol.ServerAddress

/**
 * Joins the instance to the given server.
 */
@Suppress("UNUSED")
private suspend fun LiveSyncService.joinServerAction(
    instanceId: String,
    address: ServerAddress,
) {
    // Delegates directly; any exception from joinServer reaches the caller.
    joinServer(instanceId, address)
}
