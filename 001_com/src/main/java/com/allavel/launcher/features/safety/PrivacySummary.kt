/*
 * Models a per-feature snapshot of account data as nested kotlinx.serialization data classes.
 * Every property has a default, so a payload that is missing a section or a key still decodes,
 * with zero, false or null in its place.
 */
package com.allavel.launcher.features.safety

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Summary of the data held for the account, as flags and counts
 * grouped by feature.
 */
@Serializable
data class PrivacySummary(
    val friends: Friends = Friends(),
    val messages: Messages = Messages(),
    val sync: Sync = Sync(),
    val ai: Ai = Ai(),
    val presence: Presence = Presence(),
    val ratings: Ratings = Ratings(),
    val devices: Devices = Devices(),
    val reports: Reports = Reports(),
    @SerialName("shared_instances") val sharedInstances: Shared = Shared(),
    val shares: Shares = Shares(),
    val modules: Modules = Modules(),
) {
    /**
     * profile is a flag, and the other fields are counts.
     */
    @Serializable
    data class Friends(
        val profile: Boolean = false,
        val friends: Int = 0,
        val requests: Int = 0,
        val blocks: Int = 0,
        val invites: Int = 0,
        val nicknames: Int = 0,
    )

    /**
     * A missing retention_days decodes as 90, not zero, so an absent key reads the same as an
     * explicit 90.
     */
    @Serializable
    data class Messages(
        val sent: Int = 0,
        val received: Int = 0,
        @SerialName("retention_days") val retentionDays: Int = 90,
    )

    /**
     * bytes is a Long so that totals beyond the Int range still fit.
     */
    @Serializable
    data class Sync(
        val items: Int = 0,
        val bytes: Long = 0,
    )

    @Serializable
    data class Ai(
        val days: Int = 0,
        val requests: Long = 0,
        val tokens: Long = 0,
    )

    /**
     * lastSeen keeps the payload's raw string, or null, and nothing here parses it.
     */
    @Serializable
    data class Presence(
        val stored: Boolean = false,
        @SerialName("last_seen") val lastSeen: String? = null,
    )

    @Serializable
    data class Ratings(
        val ratings: Int = 0,
    )

    @Serializable
    data class Devices(
        val devices: Int = 0,
    )

    @Serializable
    data class Reports(
        val filed: Int = 0,
    )

    /**
     * Filled from the shared_instances key, with owned and joined counted separately.
     */
    @Serializable
    data class Shared(
        val owned: Int = 0,
        val joined: Int = 0,
    )

    @Serializable
    data class Shares(
        val owned: Int = 0,
    )

    /**
     * The publisher_keys key maps to publisherKeys.
     */
    @Serializable
    data class Modules(
        val owned: Int = 0,
        @SerialName("publisher_keys") val publisherKeys: Int = 0,
    )
}
