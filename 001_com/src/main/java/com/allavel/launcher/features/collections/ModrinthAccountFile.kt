package com.allavel.launcher.features.collections

import com.allavel.launcher.core.modrinth.ModrinthUser
import kotlinx.serialization.Serializable

/** The on-disk shape of the stored Modrinth account. */
@Serializable
internal data class ModrinthAccountFile(val user: ModrinthUser? = null)
