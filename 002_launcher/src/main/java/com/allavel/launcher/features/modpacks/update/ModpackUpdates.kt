package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.core.AppServices

/** The modpack-update coordinator of these services. */
val AppServices.modpackUpdates: ModpackUpdates
    get() = feature(ModpackUpdates::class) { ModpackUpdates(this) }
