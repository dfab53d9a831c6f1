package com.allavel.launcher.features.hosting.extras

/** Plateforme serveur, déduite du `software` du serveur. Détermine les loaders et
 *  l'emplacement des fichiers de config. */
enum class ExtraPlatform(
    /** loader du build Geyser à télécharger ; vide si Geyser n'est pas pris en charge
     *  sur cette plateforme. */
    val geyser: String,
    val voiceLoaders: List<String>,
    val folder: String,
    /** Dossier de la config Geyser de cette plateforme. */
    val geyserConfigDir: String,
) {
    PLUGIN(geyser = "spigot", voiceLoaders = listOf("paper", "bukkit", "spigot"), folder = "plugins", "plugins/Geyser-Spigot"),
    FABRIC(geyser = "fabric", voiceLoaders = listOf("fabric"), folder = "mods", "config/Geyser-Fabric"),
    NEOFORGE(geyser = "neoforge", voiceLoaders = listOf("neoforge"), folder = "mods", "config/Geyser-NeoForge"),
    /**
     * Here geyser and geyserConfigDir are both empty, so supportsGeyser is false; check it before
     * using the directory.
     */
    FORGE(geyser = "", voiceLoaders = listOf("forge"), folder = "mods", ""),
    /**
     * Quilt also accepts the fabric voice loader.
     */
    QUILT(geyser = "", voiceLoaders = listOf("quilt", "fabric"), folder = "mods", "");

    /** Vrai si un build Geyser existe pour cette plateforme. */
    val supportsGeyser: Boolean get() = geyser.isNotEmpty()

    /**
     * Only PLUGIN keeps it under plugins/; all others use config/.
     */
    val voiceConfig: String
        get() = if (this == PLUGIN) "plugins/voicechat/voicechat-server.properties"
        else "config/voicechat/voicechat-server.properties"

    companion object {
        private val PAPER_LIKE = setOf(
            "PAPER", "PURPUR", "FOLIA", "SPIGOT", "PUFFERFISH", "LEAVES", "LEAF", "CANVAS", "DIVINEMC"
        )

        /**
         * Matching ignores case; every PAPER_LIKE name maps to PLUGIN, and unknown software gives
         * null.
         */
        fun of(software: String): ExtraPlatform? = when (software.uppercase()) {
            in PAPER_LIKE -> PLUGIN
            "FABRIC" -> FABRIC
            "NEOFORGE" -> NEOFORGE
            "FORGE" -> FORGE
            "QUILT" -> QUILT
            else -> null
        }
    }
}
