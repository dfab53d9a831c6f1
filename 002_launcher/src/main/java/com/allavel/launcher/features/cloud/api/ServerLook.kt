/*
 * Maps a server's raw state string and suspension flag to one of eight display looks, with two
 * checks grouping them into running and startable.
 */
package com.allavel.launcher.features.cloud.api

/** The server's effective look, derived from its state. */
enum class ServerLook {
    ONLINE, STARTING, STOPPING, OFFLINE, SLEEPING, QUEUED, INSTALLING, SUSPENDED;

    /** Online or starting. */
    val running get() = this == ONLINE || this == STARTING

    /** Offline or sleeping. */
    val canStart get() = this == OFFLINE || this == SLEEPING

    companion object {
        /**
         * Suspension is checked first, overriding any state; matching is exact and case-sensitive,
         * so "Running" or any unknown state yields OFFLINE.
         */
        fun of(state: String, suspended: Boolean) = when {
            suspended -> SUSPENDED
            state in setOf("running", "online") -> ONLINE
            state == "starting" -> STARTING
            state == "stopping" -> STOPPING
            state in setOf("hibernated", "deallocated", "sleeping") -> SLEEPING
            state in setOf("queued", "allocating", "ready") -> QUEUED
            state in setOf(
                "installing", "install_failed", "transferring", "restoring_backup", "migrating",
            ) -> INSTALLING
            else -> OFFLINE
        }
    }
}
