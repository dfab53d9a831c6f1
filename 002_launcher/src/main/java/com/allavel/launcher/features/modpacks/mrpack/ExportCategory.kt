/*
 * Lists the categories that tag each file offered for export.
 */
package com.allavel.launcher.features.modpacks.mrpack

enum class ExportCategory {
    MODS,
    RESOURCE_PACKS,
    SHADER_PACKS,
    CONFIG,
    OTHER,
}
