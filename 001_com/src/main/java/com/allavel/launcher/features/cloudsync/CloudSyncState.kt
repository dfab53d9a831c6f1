/*
 * Immutable, serializable record of cloud sync settings and bookkeeping.
 */
package com.allavel.launcher.features.cloudsync

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a new state holds all SyncKind ids and no account, time, bases,
 * keys or conflicts.
 */
@Serializable
data class CloudSyncState(
    val kinds: Set<String> = SyncKind.entries.map(SyncKind::id).toSet(),
    val lastSyncedAt: Long? = null,
    val accountId: String? = null,
    val bases: Map<String, SyncBase> = emptyMap(),
    val instanceKeys: Map<String, String> = emptyMap(),
    val conflicts: List<SyncConflictEntry> = emptyList(),
)
