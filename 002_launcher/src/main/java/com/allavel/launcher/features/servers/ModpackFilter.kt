package com.allavel.launcher.features.servers

/** Filtro de vista: modpacks o vanilla. */
enum class ModpackFilter {
    /**
     * Only two views exist; there is no value showing both kinds.
     */
    MODPACK,
    VANILLA,
}
