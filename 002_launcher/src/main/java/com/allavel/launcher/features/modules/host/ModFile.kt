package com.allavel.launcher.features.modules.host

import java.nio.file.Path

/**
 * Un mod du dossier `mods/` d'une instance.
 *
 * @property filename   nom de fichier.
 * @property enabled    `false` si le mod est désactivé.
 * @property name       nom du mod (null si inconnu).
 * @property version    version du mod (null si inconnue).
 * @property modrinthProjectId  identifiant de projet Modrinth (null sinon).
 * @property modrinthVersionId  identifiant de version Modrinth (null sinon).
 * @property sha512     SHA-512 du fichier.
 * @property path       chemin du fichier.
 * @property size       taille en octets.
 * @property modrinthVersionNumber  numéro de version Modrinth (null sinon).
 * @property sha1       SHA-1 du fichier (null si absent).
 */
data class ModFile(
    val filename: String,
    val enabled: Boolean,
    val name: String?,
    val version: String?,
    val modrinthProjectId: String?,
    val modrinthVersionId: String?,
    val sha512: String,
    val path: Path,
    val size: Long,
    val modrinthVersionNumber: String? = null,
    val sha1: String? = null,
)
