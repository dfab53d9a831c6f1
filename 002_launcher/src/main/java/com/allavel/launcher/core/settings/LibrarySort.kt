package com.allavel.launcher.core.settings

import kotlinx.serialization.Serializable

/** Hur biblioteket sorteras. */
@Serializable
enum class LibrarySort { RECENT, NAME, CUSTOM }
