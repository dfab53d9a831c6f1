package com.allavel.launcher.features.modtools.boost

/**
 * Mods that must be left out of the boost on specific Minecraft versions.
 */
object ClientBoostCompat {

    /** A mod excluded on specific Minecraft versions. */
    data class Exclusion(
        val slug: String,
        val minecraftVersions: Set<String>,
        /** Why the mod is excluded. */
        val reason: String,
    )

    /** Client-side exclusions; currently empty. */
    val EXCLUSIONS: List<Exclusion> = emptyList()

    /** Returns the exclusion that blocks [mod] on [minecraftVersion], or null = installable. */
    fun excluded(mod: BoostMod, minecraftVersion: String): Exclusion? =
        EXCLUSIONS.firstOrNull { it.slug == mod.slug && minecraftVersion in it.minecraftVersions }
}
