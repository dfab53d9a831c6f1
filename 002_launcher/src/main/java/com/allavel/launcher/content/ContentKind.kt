package com.allavel.launcher.content

/**
 * The kind of on-disk content, with the folder it lives in and the file [extensions]
 * accepted per kind.
 */
enum class ContentKind(val type: ProjectType, val folder: String, val extensions: Set<String>) {
    MODS(ProjectType.MOD, "mods", setOf("jar")),
    /**
     * Resource packs and shaders both accept zip, so only the folder tells a file's kind apart.
     */
    RESOURCE_PACKS(ProjectType.RESOURCE_PACK, "resourcepacks", setOf("zip")),
    SHADERS(ProjectType.SHADER, "shaderpacks", setOf("zip"));

    companion object {
        /** The kind for [type], or null for types no kind covers. */
        fun of(type: ProjectType): ContentKind? = entries.firstOrNull { it.type == type }
    }
}
