package com.allavel.launcher.features.cloud.api

/**
 * Diagnostic IA d'un serveur.
 *
 * @property crashed serveur en crash loop ?
 * @property rootCause cause racine (texte libre).
 * @property severity niveau de gravité, ou `null`.
 * @property explanation explication détaillée.
 * @property fix correctif proposé par l'IA, ou `null` s'il n'y en a pas à appliquer.
 */
data class Diagnosis(
    val crashed: Boolean,
    val rootCause: String,
    val severity: String?,
    val explanation: String,
    val fix: ProposedFix?,
) {
    /** Un correctif proposé est applicable automatiquement. */
    val canAutoFix: Boolean get() = fix != null
}
