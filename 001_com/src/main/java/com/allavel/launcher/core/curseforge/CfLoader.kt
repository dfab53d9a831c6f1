package com.allavel.launcher.core.curseforge

/**
 * CurseForge's `modLoaderType` values the launcher can run, with the tag a file lists among its
 * `gameVersions` for that loader.
 */
enum class CfLoader(val id: Int, val tag: String) {
    FORGE(1, "Forge"),
    FABRIC(4, "Fabric"),
    QUILT(5, "Quilt"),
    NEOFORGE(6, "NeoForge"),
    ;

    companion object {
        /** The loader a `gameVersions` tag names (any case), or null for a version or unknown tag. */
        fun byTag(tag: String): CfLoader? = entries.firstOrNull { it.tag.equals(tag, ignoreCase = true) }

        /** The loader with `modLoaderType` [id], or null for Any, an unknown or a missing id. */
        fun byId(id: Int?): CfLoader? = entries.firstOrNull { it.id == id }
    }
}
