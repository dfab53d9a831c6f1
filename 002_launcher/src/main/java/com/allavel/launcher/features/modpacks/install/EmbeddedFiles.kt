package com.allavel.launcher.features.modpacks.install

import java.nio.file.Path

/** Fichiers embarqués (overrides) — la partie propre à chaque format. */
interface EmbeddedFiles {
    /** Extrait les fichiers embarqués dans [gameDir] ; retourne leurs chemins. */
    suspend fun writeInto(gameDir: Path): List<String>
}
