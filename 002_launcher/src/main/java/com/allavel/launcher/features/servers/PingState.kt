/*
 * Models a server's ping outcome as loading, online or offline; `at` holds the millisecond
 * timestamp that PingCache checks against its TTL.
 */
package com.allavel.launcher.features.servers

import com.allavel.launcher.features.servers.protocol.ServerStatus

sealed interface PingState {
    /**
     * Marks a ping in flight, so repeated requests skip it, even forced ones.
     */
    data object Loading : PingState
    data class Online(val status: ServerStatus, val at: Long) : PingState
    data class Offline(val message: String, val at: Long) : PingState
}
