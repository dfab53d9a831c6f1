package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

/**
 * Time played together with one friend.
 *
 * [totalMs] is the cumulative time; [sessions] holds the most recent sessions, each tagged
 * with the server it happened on (capped at [PlayedTogetherRules.MAX_SESSIONS]).
 */
@Serializable
data class PlayedWith(
    val totalMs: Long = 0,
    val sessions: List<PlayedSession> = emptyList(),
    /** Last time this friend was seen together. */
    val lastSeenTogether: Long = 0,
)
