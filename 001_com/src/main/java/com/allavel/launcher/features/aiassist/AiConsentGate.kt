package com.allavel.launcher.features.aiassist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * The AI consent gate.
 * Holds the pending (payload, onConfirm) pair; [Dialog] renders the consent dialog.
 */
class AiConsentGate(
    private val ai: AiAssist,
    private val purpose: AiPurpose,
) {
    /**
     * Compose state, so setting or clearing it recomposes Dialog. Only request and the dialog
     * callbacks change it.
     */
    var pending by mutableStateOf<Pair<String, () -> Unit>?>(null)
        private set

    /** Run [start] now if consent exists, else stash it behind the dialog. */
    fun request(payload: () -> String, start: () -> Unit) {
        // payload is only evaluated when the dialog is needed. A second request while one is
        // pending replaces it, and the first start never runs.
        if (ai.hasConsent(purpose)) start() else pending = payload() to start
    }

    /** Renders the pending consent dialog, if any. Drop in where the dialog should show. */
    @Composable
    fun Dialog() {
        val p = pending ?: return
        // onConfirm clears pending before running start, so a request made from inside start is
        // not wiped.
        AiConsentDialog(
            ai = ai,
            purpose = purpose,
            payload = p.first,
            onConfirm = remember(p) { { pending = null; p.second() } },
            onDismiss = remember { { pending = null } },
        )
    }
}
