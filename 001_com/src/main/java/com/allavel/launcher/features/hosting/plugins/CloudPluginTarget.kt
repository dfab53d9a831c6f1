package com.allavel.launcher.features.hosting.plugins

import kotlinx.serialization.Serializable
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Cible compatible d'un serveur Cloud, déduite **automatiquement** des données du serveur
 * (eggName + variables d'environnement).
 *
 * [platform] est déduite du nom de l'egg ; [minecraftVersion] est la première version Minecraft
 * valide trouvée dans les variables d'environnement, nulle sinon.
 *
 * [complete] indique que la cible est exploitable (plateforme connue + version si la plateforme
 * filtre par version de jeu).
 */
@Serializable
data class CloudPluginTarget(
    val platform: PluginPlatform? = null,
    val minecraftVersion: String? = null,
) {
    /**
     * A platform that does not filter by game version is complete without a version; a blank
     * version counts as missing.
     */
    val complete: Boolean
        get() = platform != null && (!platform.byGameVersion || !minecraftVersion.isNullOrBlank())

    companion object {
        // Anchored, so "1.20" and "1.20.4" match but "1.20.4-pre1" does not; callers trim first.
        private val VERSION = Regex("""^\d+\.\d+(\.\d+)?$""")

        // Marqueurs d'eggs modés / non pris en charge.
        private val MODDED = Regex(
            "fabric|forge|quilt|neoforge|vanilla|bedrock|sponge|mohist|arclight|modpack",
            RegexOption.IGNORE_CASE,
        )

        // Marqueurs de nom d'egg → identifiant logiciel. L'ordre compte : le premier marqueur
        // trouvé l'emporte.
        private val WORDS = listOf(
            "purpur" to "PURPUR",
            "folia" to "FOLIA",
            "pufferfish" to "PUFFERFISH",
            "leaf" to "LEAF",
            "paper" to "PAPER",
            "velocity" to "VELOCITY",
            "waterfall" to "WATERFALL",
            "bungee" to "BUNGEECORD",
            "spigot" to "SPIGOT",
            "bukkit" to "BUKKIT",
        )

        /** True si [v] ressemble à une version Minecraft (x.y ou x.y.z). */
        fun isMinecraftVersion(v: String?): Boolean = v != null && VERSION.matches(v.trim())

        /**
         * Auto-détecte la cible depuis l'egg + les variables du serveur. Lecture seule.
         */
        fun detect(eggName: String?, environment: Map<String, String>): CloudPluginTarget {
            val lower = eggName.orEmpty().lowercase()
            // Substring match on the lowercased name, so "purpur" must precede "paper": an egg
            // named "Paper Purpur" resolves to PURPUR. A null egg yields no platform.
            val platform = WORDS.firstOrNull { lower.contains(it.first) }?.let {
                PluginPlatform.forSoftware(it.second)
            }
            // Première variable, dans cet ordre, contenant une version Minecraft valide.
            val version = listOf("MINECRAFT_VERSION", "MC_VERSION", "VANILLA_VERSION")
                .firstNotNullOfOrNull { k -> environment[k]?.trim()?.takeIf { isMinecraftVersion(it) } }
            // The version is kept even without a platform; such a target stays incomplete.
            return CloudPluginTarget(platform, version)
        }

        /** True si l'egg porte un marqueur modé / non pris en charge et aucun marqueur de plateforme connue. */
        fun isModdedEgg(eggName: String?): Boolean =
            eggName?.contains(MODDED) == true && eggName.lowercase().let { l -> WORDS.none { l.contains(it.first) } }
    }
}
