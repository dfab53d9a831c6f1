package com.allavel.launcher.features.skins

import kotlinx.serialization.Serializable

/**
 * The two Minecraft skin body shapes: classic arms and slim arms.
 */
@Serializable
enum class SkinVariant {
    CLASSIC,
    SLIM;

    /**
     * Gives "classic" or "slim".
     */
    val apiValue: String get() = name.lowercase()

    companion object {
        // Null or any unknown text falls back to CLASSIC.
        fun parse(value: String?): SkinVariant =
            if (value.equals("slim", ignoreCase = true)) SLIM else CLASSIC
    }
}
