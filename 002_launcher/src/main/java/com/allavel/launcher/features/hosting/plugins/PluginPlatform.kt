package com.allavel.launcher.features.hosting.plugins

/**
 * Plateforme de plugins dérivée du logiciel serveur hébergé par l'app.
 *
 * - [modrinthLoaders] : slugs de `loaders` acceptés par Modrinth (Paper charge
 *   aussi les plugins Bukkit/Spigot, donc on les inclut).
 * - [hangar] : plateforme Hangar. `null` si le store ne la couvre pas pour ce
 *   chargeur.
 * - [byGameVersion] : `true` pour les serveurs (filtrage par version du jeu) ;
 *   `false` pour les proxies (Velocity / BungeeCord).
 */
enum class PluginPlatform(
    val modrinthLoaders: List<String>,
    val hangar: String?,
    val byGameVersion: Boolean,
) {
    PAPER(listOf("paper", "spigot", "bukkit"), hangar = "PAPER", byGameVersion = true),
    // Sur Hangar, Purpur cible la plateforme PAPER.
    PURPUR(listOf("purpur", "paper", "spigot", "bukkit"), hangar = "PAPER", byGameVersion = true),
    /**
     * Only Folia-tagged builds qualify: Paper, Spigot and Bukkit are not among its loaders, and it
     * has no Hangar platform.
     */
    FOLIA(listOf("folia"), hangar = null, byGameVersion = true),
    /**
     * Paper is left out, so Spigot servers are offered only Spigot or Bukkit builds.
     */
    SPIGOT(listOf("spigot", "bukkit"), hangar = null, byGameVersion = true),
    VELOCITY(listOf("velocity"), hangar = "VELOCITY", byGameVersion = false),
    BUNGEECORD(listOf("bungeecord", "waterfall"), hangar = "WATERFALL", byGameVersion = false);

    /**
     * Many Paper forks map to PAPER; matching ignores case, and null or any unknown slug gives
     * null.
     */
    companion object {
        /**
         * Résout la plateforme depuis le slug du logiciel serveur (p.ex.
         * `PAPER`, `VELOCITY`), sans tenir compte de la casse. Null si non pris
         * en charge.
         */
        fun forSoftware(software: String?): PluginPlatform? = when (software?.uppercase()) {
            "PAPER", "PUFFERFISH",
            "LEAVES", "ADVANCED_SLIME_PAPER", "DIVINEMC", "CANVAS", "SAKURA", "LEAF", "GALE" -> PAPER
            "PURPUR" -> PURPUR
            "FOLIA" -> FOLIA
            "SPIGOT", "CRAFTBUKKIT", "BUKKIT" -> SPIGOT
            "VELOCITY" -> VELOCITY
            "BUNGEECORD", "WATERFALL", "TRAVERTINE" -> BUNGEECORD
            else -> null
        }
    }
}
