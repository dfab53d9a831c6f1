package com.allavel.launcher.features.cloud.api

/** The directory scanned for add-ons, its add-on type, and what was found there. */
data class InstalledAddons(
    val directory: String,
    val type: String?,
    val addons: List<InstalledAddon>,
)
