package com.allavel.launcher.features.hosting.share

/**
 * Asks the controller to remove [server]. Any failure thrown by `remove` is
 * caught by [runCatching] and ignored.
 */
internal suspend fun removeSharedServer(
    controller: ShareController,
    server: SharedServer,
) {
    // The caller never learns whether removal failed; only the id is sent.
    runCatching { controller.remove(server.id) }
}
