package com.allavel.launcher.features.cloud.server

import androidx.compose.runtime.MutableState

import com.allavel.launcher.features.cloud.api.SubdomainCheck

/**
 * Vérifie la disponibilité du sous-domaine sans laisser une exception tuer l'UI : un échec devient
 * un [SubdomainCheck] non disponible portant le message de l'erreur.
 */
internal suspend fun runSubdomainCheck(
    check: suspend (String) -> SubdomainCheck,
    value: MutableState<String>,
    result: MutableState<SubdomainCheck?>,
) {
    val checked = try {
        check(value.value)
    } catch (t: Throwable) {
        SubdomainCheck(available = false, domain = null, error = t.message)
    }
    // Always overwritten, even on failure, so an answer for an earlier value never stays
    // displayed.
    result.value = checked
}
