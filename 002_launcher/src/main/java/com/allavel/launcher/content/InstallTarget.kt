package com.allavel.launcher.content

/**
 * Où un fichier de contenu est écrit : soit dans le dossier global de son type
 * ([Folder]), soit dans le dossier d'un monde précis ([World]).
 */
sealed interface InstallTarget {
    /** Contenu global : dossier dédié au type. */
    data class Folder(val kind: ContentKind) : InstallTarget

    /** Contenu propre à UN monde, identifié par son dossier. */
    data class World(val worldFolder: String) : InstallTarget
}
