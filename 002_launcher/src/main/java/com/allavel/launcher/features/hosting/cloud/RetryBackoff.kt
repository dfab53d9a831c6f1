package com.allavel.launcher.features.hosting.cloud

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue

/**
 * Backoff d'échecs consécutifs pour un rafraîchissement périodique : après chaque
 * échec, on recule le prochain essai selon la progression commune ([CloudErrors.backoffSeconds]).
 * Observable par l'UI.
 */
@Stable
class RetryBackoff {
    /**
     * Both fields are Compose state so the UI recomposes on change; a notBefore of 0 means no wait
     * is pending.
     */
    var attempts by mutableIntStateOf(0)
        private set
    var notBefore by mutableLongStateOf(0L)
        private set

    /** À appeler sur échec : incrémente et recule la prochaine tentative. */
    fun retried(now: Long = System.currentTimeMillis()) {
        // Incremented before computing the delay, so the first failure uses backoffSeconds(1).
        attempts++
        notBefore = now + CloudErrors.backoffSeconds(attempts) * 1000L
    }

    /** À appeler sur succès : remet le compteur à zéro. */
    fun reset() {
        attempts = 0
        notBefore = 0L
    }
}
