package com.allavel.launcher.features.hosting

import com.allavel.launcher.features.hosting.cloud.CloudServer

/**
 * The server list and the user it belongs to, kept in memory only.
 */
internal object CloudListCache {
    /**
     * Both start null, meaning nothing is cached yet; plain unsynchronized vars.
     */
    var userId: String? = null
    var servers: List<CloudServer>? = null
}
