/*
 * Turns each collected UserMessage into a snackbar, resolving its texts in the collector's
 * language and showing it in a coroutine launched on scope.
 */
package com.allavel.launcher.ui.shell

import androidx.compose.material3.SnackbarHostState
import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.i18n.Language
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class SnackbarMessageCollector(
    private val language: Language,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : FlowCollector<UserMessage> {
    override suspend fun emit(message: UserMessage) {
        val snackbarVisuals = AppSnackbarVisuals(
            message = message.text.resolve(language),
            actionLabel = message.action?.label?.resolve(language),
            isError = message.isError,
            onAction = message.action?.onClick,
            sticky = message.sticky,
        )
        // Runs when the message is collected, before display; its failures are swallowed.
        runCatching { message.onShown?.invoke() }
        // Launching lets emit return without waiting for the snackbar to close.
        scope.launch {
            showAppSnackbar(snackbar, snackbarVisuals)
        }
    }
}
