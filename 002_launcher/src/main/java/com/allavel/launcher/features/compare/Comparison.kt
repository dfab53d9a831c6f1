package com.allavel.launcher.features.compare

import com.allavel.launcher.instances.Instance

/**
 * Everything diffed between two instances.
 */
data class Comparison(
    val a: Instance,
    val b: Instance,
    val settings: List<SettingRow>,
    val content: List<ContentRow>,
    val configs: List<ConfigRow>,
    /** Not every config file was compared. */
    val configsTruncated: Boolean,
) {
    /** True when both instances run the same Minecraft version and loader. */
    val sameGame: Boolean
        get() = a.minecraftVersion == b.minecraftVersion && a.loader == b.loader
}
