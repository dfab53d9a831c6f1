package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.features.hosting.HostingService

/** Set the crossplay toggle on a relay server. */
internal suspend fun setRelayCrossplay(hosting: HostingService, server: LocalServer, on: Boolean) {
    // Any failure from setCrossplay propagates to the caller unreported.
    hosting.extras.setCrossplay(server.id, on)
}
