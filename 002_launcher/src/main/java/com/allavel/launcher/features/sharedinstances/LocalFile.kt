package com.allavel.launcher.features.sharedinstances

import java.nio.file.Path

/**
 * Fichier local sous une racine : chemin logique relatif, fichier réel,
 * taille et hashes SHA-1, SHA-256 et SHA-512.
 */
data class LocalFile(
    val path: String,
    val file: Path,
    val size: Long,
    val sha1: String,
    val sha256: String,
    val sha512: String,
)
