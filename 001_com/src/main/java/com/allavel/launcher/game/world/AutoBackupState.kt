package com.allavel.launcher.game.world

import kotlinx.serialization.Serializable

/**
 * Persisted auto-backup state: [instances] maps a key to its backup settings,
 * [worlds] maps a key to its stored mark.
 */
@Serializable
data class AutoBackupState(
    val instances: Map<String, AutoBackupSettings> = emptyMap(),
    val worlds: Map<String, WorldMark> = emptyMap(),
)
