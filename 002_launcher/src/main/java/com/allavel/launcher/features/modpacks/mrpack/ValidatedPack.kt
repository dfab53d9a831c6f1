package com.allavel.launcher.features.modpacks.mrpack

import com.allavel.launcher.game.loaders.LoaderType

/**
 * Resultat d'une resolution d'un `.mrpack` : l'index parse, la version Minecraft, le loader
 * et sa version, et la liste des fichiers client.
 */
data class ValidatedPack(
    val index: MrpackIndex,
    val minecraftVersion: String,
    val loader: LoaderType,
    val loaderVersion: String?,
    val clientFiles: List<ClientFile>,
)
