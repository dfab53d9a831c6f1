package com.allavel.launcher.features.modpacks.install

import java.nio.file.Path

/**
 * Réponse de l'utilisateur aux dialogues : les fichiers manuels qu'il a fournis et ceux
 * qu'il a choisis d'ignorer.
 */
data class ManualResolution(
    val provided: Map<Int, Path>,
    val skipped: Set<Int>,
) {
    companion object {
        /**
         * Resolution with no file provided and none skipped, shared as one value.
         */
        val NONE = ManualResolution(emptyMap(), emptySet())
    }
}
