package com.allavel.launcher.features.hosting.share

import java.net.DatagramSocket

/** A UDP socket with its last-activity timestamp. */
class AgentTunnelClientRunUdpFlow(val socket: DatagramSocket) {
    /**
     * Volatile so other threads see each update; initialised to the creation time.
     */
    @Volatile var last = System.currentTimeMillis()
}
