package com.allavel.launcher.features.cloud.billing

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.cloud.api.AiQuote

/**
 * Demande un devis IA et met à jour l'état de la carte.
 * Erreurs gérées via [Result] (pas d'exception levée dans la composition).
 */
internal suspend fun aiQuoteCardRequest(
    vm: OrderViewModel,
    players: MutableState<String>,
    modded: MutableState<Boolean>,
    notes: MutableState<String>,
    quote: MutableState<Result<AiQuote>?>,
    busy: MutableState<Boolean>,
) {
    // Failures are kept as a Result for the card to show, so no exception escapes the call.
    quote.value = runCatching {
        // An empty or non-numeric player count falls back to 1.
        vm.aiQuote(
            players.value.toIntOrNull() ?: 1,
            modded.value,
            notes.value,
        )
    }
    // Runs after both success and failure, so busy is always cleared once the request ends.
    busy.value = false
}
