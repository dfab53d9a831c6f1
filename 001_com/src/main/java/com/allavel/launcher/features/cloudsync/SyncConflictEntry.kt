/*
 * Holds one sync conflict as immutable data that kotlinx.serialization can encode and decode.
 */
package com.allavel.launcher.features.cloudsync

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding needs every field present.
 */
@Serializable
data class SyncConflictEntry(
    val kind: String,
    val key: String,
    val title: String,
    val device: String,
    val updatedAt: String,
    val remoteRevision: Long
)
