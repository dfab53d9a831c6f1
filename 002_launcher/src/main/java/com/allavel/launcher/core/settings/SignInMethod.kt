package com.allavel.launcher.core.settings

import kotlinx.serialization.Serializable

/** How the launcher signs the user in. */
@Serializable
enum class SignInMethod { MINECRAFT_LAUNCHER, DIRECT }
