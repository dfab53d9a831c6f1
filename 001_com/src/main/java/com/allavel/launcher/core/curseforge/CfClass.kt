package com.allavel.launcher.core.curseforge

import com.allavel.launcher.content.ProjectType

/**
 * The CurseForge sections (`classId`) the launcher browses, each with the shared [ProjectType] it
 * installs as and its path segment on curseforge.com. Data packs have no entry: they are not
 * offered from CurseForge ([CurseForgeCompat.DATA_PACKS_CLASS] only places their files).
 */
enum class CfClass(val id: Int, val type: ProjectType, val websiteSegment: String) {
    MODS(6, ProjectType.MOD, "mc-mods"),
    MODPACKS(4471, ProjectType.MODPACK, "modpacks"),
    RESOURCE_PACKS(12, ProjectType.RESOURCE_PACK, "texture-packs"),
    SHADERS(6552, ProjectType.SHADER, "shaders"),
    ;

    companion object {
        /** The section for [type], or null when CurseForge is not browsed for it. */
        fun of(type: ProjectType): CfClass? = entries.firstOrNull { it.type == type }

        /** The section with CurseForge class id [id]; null for an unknown or missing id. */
        fun byId(id: Int?): CfClass? = entries.firstOrNull { it.id == id }
    }
}
