package com.allavel.launcher.features.modpacks.install

/**
 * Un fichier que l'utilisateur doit fournir lui-même.
 *
 * - [required]=true  : bloquant.
 * - [required]=false : facultatif, l'utilisateur peut l'ignorer.
 * - [sha1]           : empreinte attendue ; peut être absente.
 * - [identity]       : identité déjà connue du fichier, si disponible.
 */
data class ManualFile(
    val id: Int,
    val path: String,
    val fileName: String,
    val sha1: String?,
    val required: Boolean,
    val identity: PlannedIdentity? = null,
)
