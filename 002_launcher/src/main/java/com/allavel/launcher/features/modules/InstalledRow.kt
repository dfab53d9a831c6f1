package com.allavel.launcher.features.modules

import com.allavel.launcher.features.modules.install.InstalledModule

/**
 * Row model for the installed modules list, optionally backed by an
 * installed module [entry] and/or a [dev] module.
 */
data class InstalledRow(
    val id: String,
    val name: String,
    val version: String,
    val entry: InstalledModule?,
    val dev: DevModule?,
)
