package com.allavel.launcher.features.modpacks.mrpack

/**
 * Fichier remote dont les hash (sha1 + sha512) et la taille sont connus a l'avance,
 * avec son env et, si disponibles, le projet, la version et le titre d'origine.
 */
data class RemoteFile(
    val url: String,
    val sha1: String,
    val sha512: String,
    val size: Long,
    val env: MrpackEnv?,
    val projectId: String = "",
    val versionId: String = "",
    val title: String? = null,
)
