package com.allavel.launcher.features.servers.ui

import com.allavel.launcher.features.servers.protocol.ServerStatus

/** Live ping state shown for a listed server. */
data class LiveView(
    val online: Boolean?,
    val players: Int?,
    val max: Int?,
    val latencyMs: Long?,
    val status: ServerStatus?,
    val pinging: Boolean,
)
