package com.allavel.launcher.features.collections

import androidx.compose.runtime.MutableState

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText

import java.util.concurrent.CancellationException

/**
 * Connects the pasted Modrinth token; on success clears the field, shows the connected username and
 * closes the dialog, otherwise shows the error.
 */
private suspend fun connectModrinthToken(
    services: AppServices,
    token: MutableState<String>,
    error: MutableState<UiText?>,
    busy: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    try {
        val user = services.modrinthAccount.connect(token.value)
        // Cleared only after connect succeeds, so a rejected token stays in the field.
        token.value = ""
        services.notifier.info(UiText.of(CollectionsStrings.connectedAs, user.username))
        onDismiss()
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not shown as a connect error.
        throw e
    } catch (e: Exception) {
        error.value = e.toUiText()
    } finally {
        // Runs on cancellation too, so busy is always reset.
        busy.value = false
    }
}
