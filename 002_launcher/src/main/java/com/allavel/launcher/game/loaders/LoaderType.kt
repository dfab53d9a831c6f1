package com.allavel.launcher.game.loaders

import kotlinx.serialization.Serializable

@Serializable
enum class LoaderType(
    val displayName: String,
    val id: String,
    /** `dependencies` key inside a Modrinth `.mrpack`'s `modrinth.index.json`. */
    val mrpackKey: String?,
) {
    VANILLA("Vanilla", "vanilla", null),
    FABRIC("Fabric", "fabric", "fabric-loader"),
    QUILT("Quilt", "quilt", "quilt-loader"),
    NEOFORGE("NeoForge", "neoforge", "neoforge"),
    FORGE("Forge", "forge", "forge"),
    ;

    /** Modrinth's API id; null for Vanilla. */
    val modrinthId: String?
        get() = if (this == VANILLA) null else id

    /** CurseForge uses the capitalised name as the modLoader tag. */
    val curseForgeTag: String?
        get() = if (this == VANILLA) null else displayName

    /** The loader ids this loader is compatible with (Quilt also accepts Fabric). */
    val compatibleIds: List<String>
        get() =
            when (this) {
                VANILLA -> emptyList()
                // Quilt's own id comes first, followed by Fabric's id.
                QUILT -> listOf(QUILT.id, FABRIC.id)
                else -> listOf(id)
            }

    companion object {
        /**
         * Vanilla has no mrpack key, so this set holds only the four modded keys.
         */
        val mrpackKeys: Set<String> = entries.mapNotNullTo(mutableSetOf()) { it.mrpackKey }

        /**
         * Matching ignores case, so "Fabric" finds FABRIC; an unknown id returns null.
         */
        fun byId(id: String): LoaderType? = entries.firstOrNull { it.id.equals(id, ignoreCase = true) }

        /**
         * Unlike byId, this match is exact and case-sensitive.
         */
        fun byMrpackKey(key: String): LoaderType? = entries.firstOrNull { it.mrpackKey == key }

        /**
         * Maps a Minecraft server software name (e.g. "mohist",
         * "legacyfabric", "arclight", "youer") to the loader this launcher
         * should run for it. Mohist/ArcLight/Magma are all Forge-compat;
         * LegacyFabric is Fabric-compat. Anything else (e.g. Paper/Vanilla)
         * returns null.
         */
        fun forServerSoftware(software: String?): LoaderType? {
            // Upper-casing first makes the match case-insensitive, so "Mohist" and "mohist" map
            // the same way; a null name returns null before any matching.
            val normalized = software?.uppercase() ?: return null
            return when (normalized) {
                "LEGACYFABRIC", "FABRIC" -> FABRIC
                "QUILT" -> QUILT
                "FORGE", "MOHIST", "ARCLIGHT", "MAGMA", "CATSERVER" -> FORGE
                "NEOFORGE", "YOUER" -> NEOFORGE
                else -> null
            }
        }
    }
}
