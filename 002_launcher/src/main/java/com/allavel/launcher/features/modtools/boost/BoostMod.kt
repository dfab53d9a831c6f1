package com.allavel.launcher.features.modtools.boost

import com.allavel.launcher.i18n.Tr

/**
 * One entry of the curated performance and client-comfort catalog.
 *
 * `modIds`: the mod ids the project provides.
 *
 * `renderer = true` marks renderer mods. `defaultOn = false` leaves the
 * mod off by default.
 */
data class BoostMod(
    val slug: String,
    val projectId: String,
    val title: String,
    val modIds: Set<String>,
    val why: Tr,
    val defaultOn: Boolean = true,
    val renderer: Boolean = false,
)
