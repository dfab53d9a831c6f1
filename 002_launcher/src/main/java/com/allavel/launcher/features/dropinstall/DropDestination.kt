package com.allavel.launcher.features.dropinstall

/** Where a drop lands: an instance or a server. */
sealed interface DropDestination {
    /**
     * Data classes, so destinations with equal ids compare equal.
     */
    data class ToInstance(val instanceId: String) : DropDestination

    data class ToServer(val serverId: String) : DropDestination
}
