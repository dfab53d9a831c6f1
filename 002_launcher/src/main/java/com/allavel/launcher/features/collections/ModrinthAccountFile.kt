package com.allavel.launcher.features.collections

import com.allavel.launcher.core.modrinth.ModrinthUser

import kotlinx.serialization.Serializable

/** Serialized account profile: only the user, no token. */
@Serializable
data class ModrinthAccountFile(val user: ModrinthUser? = null)
