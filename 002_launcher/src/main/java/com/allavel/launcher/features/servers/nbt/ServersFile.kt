package com.allavel.launcher.features.servers.nbt

import com.allavel.launcher.core.nbt.NbtCompound

/**
 * A decoded servers file: the typed server list plus the root compound and its name.
 */
data class ServersFile(
    val servers: List<SavedServer>,
    val rootName: String = "",
    val root: NbtCompound = NbtCompound(),
)
