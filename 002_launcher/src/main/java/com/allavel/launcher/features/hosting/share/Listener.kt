package com.allavel.launcher.features.hosting.share

import java.net.InetAddress

/**
 * One address and port a server listens on, over UDP or TCP.
 */
data class Listener(val udp: Boolean, val address: InetAddress, val port: Int)
