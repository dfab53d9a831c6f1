package com.allavel.launcher.features.serverpacks

/**
 * Ce que l'utilisateur a choisi pour exporter un pack serveur.
 */
data class ServerPackRequest(
    /** Identifiants des mods à inclure dans le pack serveur. */
    val mods: Set<String>,
    /** Inclure les fichiers de configuration ? */
    val includeConfigs: Boolean = true,
    /** L'utilisateur accepte l'EULA. */
    val eulaAccepted: Boolean = false,
    /** Mémoire allouée au serveur, en Mo. */
    val memoryMb: Int = 4096,
    /** La destination de l'export. */
    val output: PackOutput,
)
