package com.allavel.launcher.features.serverpacks

import com.allavel.launcher.features.hosting.local.LaunchTarget
import com.allavel.launcher.features.hosting.local.ServerBuild
import java.nio.file.Path

/**
 * Le bilan d'un export : ce qui a été créé et la cible de lancement du serveur.
 */
data class ServerPackResult(
    val output: Path,
    val instanceName: String,
    val software: String,
    val softwareName: String,
    val minecraftVersion: String,
    val build: ServerBuild,
    val javaMajor: Int,
    val mods: Int,
    /** La cible de lancement du serveur exporté. */
    val launch: LaunchTarget,
    /**
     * Renseigné quand le loader de l'instance ne correspondait pas à ce qui était
     * demandé ; null sinon.
     */
    val loaderMismatch: String? = null,
)
