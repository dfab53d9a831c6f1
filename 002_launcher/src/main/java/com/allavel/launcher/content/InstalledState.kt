package com.allavel.launcher.content

/** État d'une fiche de marketplace par rapport à l'installation existante (instance). */
data class InstalledState(
    val status: InstalledStatus,
    /** Fichier correspondant. */
    val file: ContentFile,
    /** Version installée affichée (numéro), si connue. */
    val version: String?,
    /** Version plus récente disponible : son identifiant ; sinon null. */
    val newVersion: String? = null,
    /** Autre source par laquelle la correspondance a été trouvée ; null sinon. */
    val otherSource: ContentProvider? = null,
)
