package com.allavel.launcher.features.hosting.extras

/** État d'un serveur annexe. */
data class ExtraStatus(
    val on: Boolean,
    /** Port local, null si inconnu. */
    val localPort: Int? = null,
    /** Adresse d'accès prête à partager. Null si inconnue. */
    val address: String? = null,
    /** Vrai si joignable. */
    val online: Boolean = false,
)
