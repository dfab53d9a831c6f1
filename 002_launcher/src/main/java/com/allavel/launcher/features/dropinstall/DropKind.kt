package com.allavel.launcher.features.dropinstall

/**
 * What a single dropped entry resolved to.
 */
enum class DropKind {
    /** A mod. */
    MOD,

    /** A server plugin. */
    PLUGIN,

    /** A shader pack. */
    SHADER_PACK,

    /** A resource pack. */
    RESOURCE_PACK,

    /** A data pack. */
    DATA_PACK,

    /** A world. */
    WORLD,

    /** A modpack. */
    MODPACK,
}
