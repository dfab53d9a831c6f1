package com.allavel.launcher.features.aiassist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Reusable consent gate: call [request] before an AI action. If the user hasn't granted consent for
 * [purpose], the dialog shows a PREVIEW of the outbound payload and the action runs only once the user confirms.
 * Place [Dialog] once anywhere in a screen's tree to render the currently-pending request.
 *
 * Every screen that calls [request] must also mount [Dialog], otherwise a request without consent never runs.
 */
class AiConsentGate(private val ai: AiAssist, private val purpose: AiPurpose) {
    var pending by mutableStateOf<Pair<String, () -> Unit>?>(null)
        private set

    fun request(payload: () -> String, start: () -> Unit) {
        // A second request while one is pending replaces it, and the earlier start is dropped. The
        // payload is built only when consent is missing.
        if (ai.hasConsent(purpose)) start() else pending = payload() to start
    }

    // `remember` the bound lambdas per gate/pending so they stay the same instances across recompositions.
    @Composable
    fun Dialog() {
        val p = pending ?: return
        // Keyed on p so confirm runs the start of the request being shown. pending is cleared
        // first, so a new request made inside start is not wiped.
        val onConfirm = remember(this, p) { { pending = null; p.second() } }
        // Dismissing only clears the request; its start never runs.
        val onDismiss = remember(this) { { pending = null } }
        AiConsentDialog(ai, purpose, outbound = p.first, onConfirm = onConfirm, onDismiss = onDismiss)
    }
}
