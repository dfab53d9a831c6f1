package com.allavel.launcher.content

import com.allavel.launcher.core.modrinth.ProjectVersion
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.Instance

object Compatibility {

    /** Vrai si une version Modrinth est compatible avec une instance donnée. */
    fun isCompatible(version: ProjectVersion, instance: Instance, type: ProjectType): Boolean =
        isCompatible(version.gameVersions, version.loaders, instance, type)

    /** Chemin unique : version, loader et type tels que fournis par Modrinth. */
    fun isCompatible(
        gameVersions: List<String>,
        loaders: List<String>,
        instance: Instance,
        type: ProjectType,
    ): Boolean {
        // Version de jeu : exacte.
        if (instance.minecraftVersion !in gameVersions) return false

        // The when covers every ProjectType with no else, so a new type will not compile until it
        // gets a branch here. The game-version check above applies to every type, resource packs
        // included.
        return when (type) {
            ProjectType.MOD ->
                // Le mod doit viser un loader que le loader de l'instance déclare compatible.
                loaders.any { it in instance.loader.compatibleIds }
            // Un datapack doit se déclarer comme tel.
            ProjectType.DATA_PACK -> "datapack" in loaders
            // Resource packs : toujours acceptés.
            ProjectType.RESOURCE_PACK -> true
            ProjectType.SHADER -> shaderCompatible(loaders, instance.loader)
            // This is reached only after the version check, so a modpack is rejected even when its
            // game version matches exactly.
            ProjectType.MODPACK -> false   // un modpack n'est jamais compatible ici
        }
    }

    /**
     * Compatibilité d'un shader selon les loaders de shader qu'il annonce :
     *  - aucun loader annoncé → on laisse passer ;
     *  - `canvas` : Fabric ou Quilt ;
     *  - `iris` : Fabric, Quilt ou NeoForge ;
     *  - `vanilla` : toujours ;
     *  - tout autre loader : n'importe quelle instance qui n'est pas vanilla.
     * Il suffit qu'un des loaders annoncés convienne.
     */
    private fun shaderCompatible(loaders: List<String>, yours: LoaderType): Boolean {
        // An empty list is accepted here, whereas an empty list for MOD fails above, because any()
        // on no elements is false.
        if (loaders.isEmpty()) return true   // aucune info exploitable → on ne bloque pas

        // One matching entry is enough: ["canvas", "iris"] passes on NeoForge through "iris" even
        // though "canvas" does not match.
        return loaders.any { shaderLoader ->
            when (shaderLoader) {
                // Canvas ne tourne que sur Fabric et Quilt.
                "canvas" ->
                    yours == LoaderType.FABRIC || yours == LoaderType.QUILT
                // Iris : Fabric, Quilt ou NeoForge.
                "iris" ->
                    yours == LoaderType.FABRIC || yours == LoaderType.QUILT ||
                        yours == LoaderType.NEOFORGE
                "vanilla" -> true
                // Autre loader : on ne charge pas sur du vanilla.
                else -> yours != LoaderType.VANILLA
            }
        }
    }
}
