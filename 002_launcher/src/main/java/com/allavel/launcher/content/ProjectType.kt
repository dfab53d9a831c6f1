package com.allavel.launcher.content

enum class ProjectType(val apiName: String) {
    MOD("mod"),
    MODPACK("modpack"),
    RESOURCE_PACK("resourcepack"),
    SHADER("shader"),
    DATA_PACK("datapack");

    /** Loaders à passer en facette Modrinth pour ce type (vide = pas de filtre loader). */
    val filterLoaders: List<String>
        get() = when (this) {
            // Matching is exact and case-sensitive, so an apiName must equal the Modrinth string
            // exactly.
            MOD, MODPACK -> listOf("fabric", "quilt", "neoforge", "forge")
            SHADER -> listOf("iris", "optifine", "canvas", "vanilla")
            RESOURCE_PACK, DATA_PACK -> emptyList()
        }

    /** Seuls les mods exigent une correspondance de loader. */
    val requiresLoaderMatch: Boolean get() = this == MOD

    companion object {
        /**
         * Returns null for any name not listed above, including differently cased ones.
         */
        fun fromApi(name: String): ProjectType? = entries.firstOrNull { it.apiName == name }
    }
}
