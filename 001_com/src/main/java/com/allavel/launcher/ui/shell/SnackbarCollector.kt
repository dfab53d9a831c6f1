package com.allavel.launcher.ui.shell

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.i18n.Language
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Collecteur de [UserMessage] qui affiche chaque message via [SnackbarHostState],
 * dans le thème de l'app. onShown est appelé avant l'affichage et ses erreurs sont ignorées ;
 * l'action du message est invoquée si l'utilisateur clique sur son bouton.
 */
private class SnackbarCollector(
    private val language: Language,
    private val effectScope: CoroutineScope,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : FlowCollector<UserMessage> {
    override suspend fun emit(message: UserMessage) {
        val visuals = AppSnackbarVisuals(
            message = message.text.resolve(language),
            actionLabel = message.action?.label?.resolve(language),
            isError = message.isError,
            onAction = message.action?.onClick,
            sticky = message.sticky,
        )

        // runCatching swallows any exception from onShown, so a failing callback never blocks the
        // snackbar. It runs before the display coroutine starts.
        effectScope.runCatching { message.onShown?.invoke() }

        // Affichage dans une coroutine dédiée : showSnackbar suspend tant que le snackbar est visible.
        scope.launch {
            val result = snackbar.showSnackbar(visuals)
            // onAction runs only when the user pressed the action button. Dismissal or timeout
            // never calls it.
            if (result == SnackbarResult.ActionPerformed) visuals.onAction?.invoke()
        }
    }
}
